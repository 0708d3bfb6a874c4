package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable

// Size limit for text in the viewer (512 KB).
private const val TEXT_LIMIT = 512 * 1024

/**
 * Single-file overload: shows the target as a one-item list starting at index 0.
 */
@Composable
fun FileViewer(target: FileTarget, onClose: () -> Unit) {
    FileViewer(listOf(target), 0, onClose = onClose)
}
