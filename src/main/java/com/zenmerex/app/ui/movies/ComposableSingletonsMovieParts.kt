package com.zenmerex.app.ui.movies

import androidx.compose.runtime.Composable

// Content slot that draws nothing.
internal val emptyContent: @Composable () -> Unit = {
}
