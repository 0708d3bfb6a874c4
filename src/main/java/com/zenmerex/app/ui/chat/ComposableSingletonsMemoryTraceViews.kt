package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zenmerex.app.ui.AppText

/**
 * Shows the same label as the memory plate button, but keeps its own singleton under its own key.
 */
object `ComposableSingletons$MemoryTraceViewsKt` {
    // Label of the text button that opens the memory in the connectome
    internal val `lambda$1992205153`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1992205153,
        tracked = false,
    ) @Composable { _: RowScope ->
        AppText("Открыть в Коннектоме")
    } as Function3<RowScope, Composer, Int, Unit>
}
