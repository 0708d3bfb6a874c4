package com.zenmerex.desktop

import androidx.compose.runtime.staticCompositionLocalOf

/** The custom title bar's hit tests, handed down the composition. */
val LocalTitleBarHits = staticCompositionLocalOf { TitleBarHitTest() }
