package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import com.zenmerex.desktop.ShortcutsList

/** The hotkeys page of the settings: the keyboard and mouse shortcuts of the app. */
@Composable
fun KeymapScreen() = ShortcutsList()
