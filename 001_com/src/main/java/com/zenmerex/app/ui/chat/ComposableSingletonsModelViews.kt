package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zenmerex.app.core.voice.MachineModels

object `ComposableSingletons$ModelViewsKt` {
    /**
     * Renders nothing for any model; one shared instance is reused.
     */
    internal val `lambda$1119864715`: Function3<MachineModels.Model, Composer, Int, Unit> = composableLambdaInstance(
        key = 1119864715,
        tracked = false,
    ) @Composable { _: MachineModels.Model ->
    } as Function3<MachineModels.Model, Composer, Int, Unit>
    /**
     * Also empty, but built under its own key, so it is a distinct object from the lambda above.
     */
    internal val `lambda$995318197`: Function3<MachineModels.Model, Composer, Int, Unit> = composableLambdaInstance(
        key = 995318197,
        tracked = false,
    ) @Composable { _: MachineModels.Model ->
    } as Function3<MachineModels.Model, Composer, Int, Unit>
}
