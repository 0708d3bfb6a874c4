package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zenmerex.app.ui.AppText

/**
 * Created once when the object loads and then reused on every composition; the integer key goes to
 * composableLambdaInstance as its group key.
 */
object `ComposableSingletons$MemoryPlateViewsKt` {
    // Label of the text button that opens the memory in the connectome
    internal val `lambda$2090400054`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 2090400054,
        tracked = false,
    ) @Composable { _: RowScope ->
        AppText("Открыть в Коннектоме")
    } as Function3<RowScope, Composer, Int, Unit>
}
