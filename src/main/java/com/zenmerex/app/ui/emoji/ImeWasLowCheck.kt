package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Remember that the keyboard is currently (effectively) closed. */
internal fun imeWasLowCheck(
    ime: Dp,
    imeWasLow: MutableState<Boolean>,
) {
    // Overwrites both ways: any inset of 40dp or more clears the marker.
    imeWasLow.value = ime < 40.dp
}
