/*
 * Forces the system theme seen by everything inside content to dark or light from the flag.
 */
package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.SystemTheme

/**
 * LocalSystemTheme and SystemTheme are internal Compose UI API, so this opt-in is required.
 */
@OptIn(InternalComposeUiApi::class)
@Composable
fun GlassAppearance(dark: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalSystemTheme provides if (dark) SystemTheme.Dark else SystemTheme.Light,
        content = content,
    )
}
