package com.zenmerex.app.ui.files

/** Hosts an open viewer elsewhere, outside the screen that opened it. */
interface ViewerElsewhere {
    /** Host [open]; [onClose] runs when it closes. [locals] carries the
     *  compositionLocals of the call site. Returns a function that hides it. */
    fun show(
        open: ViewerOpen,
        locals: androidx.compose.runtime.CompositionLocalContext,
        onClose: () -> Unit,
    ): () -> Unit
}
