package com.zenmerex.app.ui.theme

import androidx.compose.runtime.Immutable

@Immutable
data class ChatLook(val wallpaper: Wallpaper = Wallpaper(),
                         val outColors: List<Long> = emptyList())
