/*
 * Defines three empty RowScope composable values; invoking any of them emits no UI.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val `lambda$-629123603`: @Composable RowScope.() -> Unit = {}

val `lambda$-239619100`: @Composable RowScope.() -> Unit = {}

val `lambda$678452632`: @Composable RowScope.() -> Unit = {}
