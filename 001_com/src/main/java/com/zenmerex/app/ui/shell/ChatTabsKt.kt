@file:JvmName("ChatTabsKt")

package com.zenmerex.app.ui.shell

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Tears a tab's panes off into a window of their own; null where none is
 * provided.
 */
val LocalTearOffTab = staticCompositionLocalOf<((ChatPanes) -> Unit)?> { null }
