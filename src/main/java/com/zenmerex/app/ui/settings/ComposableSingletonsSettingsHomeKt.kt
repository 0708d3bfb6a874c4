package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Empty column content shared by the settings home screen. */
object `ComposableSingletons$SettingsHomeKt` {
    /**
     * Draws nothing. As one object-level value, the same instance is reused by every caller.
     */
    internal val `lambda$-1521276180`: @Composable ColumnScope.() -> Unit = {}
}
