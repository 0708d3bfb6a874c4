package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.people.MyAvatar

// Content slot of MeAvatar: the current user's avatar at the requested size.

@Composable
private fun avatarContent(size: Dp) {
    // The requested size passes through unchanged, with no padding or scaling added.
    MyAvatar(size)
}
