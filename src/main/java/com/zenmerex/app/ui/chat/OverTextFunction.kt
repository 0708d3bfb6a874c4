/*
 * Exposes overText on MessageTextAreas as a function value taking an Offset.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.geometry.Offset

internal fun MessageTextAreas.overTextFunction(): (Offset) -> Boolean =
    ::overText
