package com.zenmerex.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.zenmerex.app.platform.sheetImePadding
import com.zenmerex.app.platform.tapAwayHidesKeyboard

/**
 * A dismissable surface — a bottom sheet, or a floating modal dialog when the window class
 * shows sheets as dialogs. It covers the scene first and uses the glass page colour.
 */
@Composable
fun AdaptiveSheet(
    onDismissRequest: () -> Unit,
    // When true, tapping outside the dialog doesn't dismiss it, and the sheet can't be
    // swiped hidden.
    guarded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val page = pageColor()
    CoversScene()
    if (windowClass().sheetsAsDialogs) {
        // Turning off the platform default width lets the modifiers below set the width: 94% of
        // the window, capped at 560dp, so 400dp gives 376dp and 700dp gives 560dp.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(dismissOnClickOutside = !guarded, usePlatformDefaultWidth = false),
        ) {
            // maxHeight comes from the dialog window's constraints, so the height cap scales with
            // it: an 800dp window allows at most 688dp.
            BoxWithConstraints {
                Surface(
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .fillMaxWidth(0.94f)
                        .heightIn(max = maxHeight * 0.86f)
                        .screenPart(true),
                    shape = RoundedCornerShape(30.dp), color = page, tonalElevation = 6.dp, shadowElevation = 12.dp,
                ) { OnGlass { PlainButtons { Column(Modifier.padding(top = 24.dp)) { content() } } } }
            }
        }
    } else {
        // The sheet state keeps the first confirm lambda it was given, so the lambda reads guarded
        // through this state to see later changes instead of the value at first composition.
        val guard = rememberUpdatedState(guarded)
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            // tap-away hides the keyboard
            modifier = Modifier.tapAwayHidesKeyboard()
                .sheetImePadding()
                .screenPart(true),
            // while guarded, the sheet refuses to move to Hidden
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true) { v -> v != SheetValue.Hidden || !guard.value },
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
            containerColor = page,
        ) { PlainButtons { OnGlass { content() } } }
    }
}
