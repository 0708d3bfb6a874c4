package com.zenmerex.app.ui.shell

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp

import com.zenmerex.app.AppPrefs

/** A double tap resets the panel to its usual width and stores that width. */
internal fun Modifier.panelWidthTap(
    prefs: AppPrefs,
    panelWidth: MutableState<Dp>,
): Modifier =
    pointerInput(prefs, panelWidth) {
        // Only a double tap acts here, so single taps pass through. The state changes first and
        // then the same width is stored.
        detectTapGestures(onDoubleTap = {
            panelWidth.value = PanelUsual
            prefs.setChatsPanelWidth(PanelUsual)
        })
    }
