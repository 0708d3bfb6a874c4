package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable

/** A found item's rendering: title, optional author and the photo. */
class FoundLook(
    val title: String,
    val author: String?,
    val photo: @Composable () -> Unit,
)
