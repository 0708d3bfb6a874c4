package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Empty column contents shared by the presence settings screen. */
object `ComposableSingletons$PresenceSettingsKt` {
    /**
     * All five values draw nothing. Each is a single object-level instance, so every caller
     * receives the same lambda.
     */
    internal val `lambda$1412460166`: @Composable ColumnScope.() -> Unit = {}

    internal val `lambda$-1460032599`: @Composable ColumnScope.() -> Unit = {}

    internal val `lambda$-16162176`: @Composable ColumnScope.() -> Unit = {}

    internal val `lambda$865280722`: @Composable ColumnScope.() -> Unit = {}

    internal val `lambda$-655351998`: @Composable ColumnScope.() -> Unit = {}
}
