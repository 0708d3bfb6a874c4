package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.zenmerex.app.platform.AdaptiveSheetDialog
import com.zenmerex.app.platform.sheetImePadding
import com.zenmerex.app.platform.tapAwayHidesKeyboard
import com.zenmerex.app.ui.PlainButtons
import com.zenmerex.app.ui.CoversScene
import com.zenmerex.app.ui.Dialog

/**
 * The bottom sheet, adapted to the screen. On phones it is a Material modal bottom sheet. On
 * wider screens (where the window class shows sheets as dialogs) it is a centered modal surface
 * carrying the same page colour. [content] is a [ColumnScope] so the body lays out the same way
 * in both forms.
 *
 * [guarded] keeps a form with unsaved input on screen rather than dismissing it on a stray tap
 * outside. On the dialog path it turns off dismissal by a tap outside the dialog. On the sheet
 * path it is handed to the sheet state (`confirmValueChange`), which rejects the transition to
 * Hidden while guarded. The latest value is read through `rememberUpdatedState`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdaptiveSheet(
    onDismissRequest: () -> Unit,
    guarded: Boolean = false,
    // The dialog-path width cap. Null keeps a 560 dp cap with fillMaxWidth(0.94f). A value sets
    // the dialog width to min(dialogMaxWidth, maxWidth * 0.94). Ignored on phones.
    dialogMaxWidth: Dp? = null,
    // The phone sheet's drag handle; null suppresses it.
    dragHandle: (@Composable () -> Unit)? = { BottomSheetDefaults.DragHandle() },
    // The dialog-path surface colour. Null keeps the page colour with a 6 dp tonal elevation;
    // a value replaces the colour and drops the tonal elevation to 0.
    dialogColor: Color? = null,
    // A non-null scrim routes the dialog through the platform's AdaptiveSheetDialog.
    dialogScrim: Color? = null,
    // The dialog-path top padding above the body.
    dialogTopPadding: Dp = 24.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val page = pageColor()
    CoversScene()
    if (windowClass().sheetsAsDialogs) {
        // Both dialog routes show this same body.
        val body: @Composable () -> Unit = {
            BoxWithConstraints {
                val dialogShape = RoundedCornerShape(30.dp)
                val surfaceColor = dialogColor ?: page
                val dialogElevation = if (dialogColor != null) 0.dp else 6.dp
                val framed = dialogMaxWidth?.let {
                    // For example, a 600 dp cap in a 500 dp window gives min(600, 470) = 470 dp.
                    Modifier.width(minOf(it, maxWidth * 0.94f))
                } ?: Modifier.widthIn(max = 560.dp).fillMaxWidth(0.94f)
                // The height is capped at 86% of the window, so a 900 dp window allows 774 dp.
                Surface(
                    screenPart(framed.heightIn(max = maxHeight * 0.86f), true),
                    dialogShape,
                    surfaceColor,
                    tonalElevation = dialogElevation,
                    shadowElevation = 12.dp,
                ) {
                    OnGlass {
                        PlainButtons {
                            Column(Modifier.padding(top = dialogTopPadding)) {
                                content()
                            }
                        }
                    }
                }
            }
        }
        if (dialogScrim != null) {
            AdaptiveSheetDialog(onDismissRequest, guarded, dialogScrim, body)
        } else {
            // With usePlatformDefaultWidth off, the width modifiers on the surface set the dialog
            // width.
            Dialog(
                onDismissRequest,
                DialogProperties(dismissOnClickOutside = !guarded, usePlatformDefaultWidth = false),
                body,
            )
        }
    } else {
        // The sheet state holds on to the first confirmValueChange it is given, so the current
        // guarded value is read through this State.
        val guardedState = rememberUpdatedState(guarded)
        val phoneSheetModifier = screenPart(sheetImePadding(tapAwayHidesKeyboard(Modifier)), true)
        // The lambda is built once per State object and reads guardedState.value when called, so a
        // change to guarded takes effect without recreating the sheet state. Only the move to
        // Hidden is vetoed; other targets always pass.
        val confirmValueChange = remember(guardedState) {
            { target: SheetValue -> target != SheetValue.Hidden || !guardedState.value }
        }
        // With skipPartiallyExpanded the sheet has no half-open stop: it is either fully expanded
        // or hidden.
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = confirmValueChange,
        )
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            modifier = phoneSheetModifier,
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
            containerColor = page,
            dragHandle = dragHandle,
        ) {
            PlainButtons { OnGlass { content() } }
        }
    }
}
