package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.Color

/**
 * A person's tint, for light and dark themes.
 */
class PersonTone(val light: Color, val dark: Color)
