package com.zenmerex.app.ui.files

/** An explicit save: [askWhere] = a dialog picks a new spot; otherwise a keep
 *  of the already-saved copy. Unique [id] so repeats still fire. */
data class SaveRequest(val target: FileTarget, val askWhere: Boolean, val id: Long = System.nanoTime())
