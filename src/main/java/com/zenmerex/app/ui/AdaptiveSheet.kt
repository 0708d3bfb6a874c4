package com.zenmerex.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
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
    onDismissRequest: () -> Unit = {},
    // When true, tapping outside the dialog doesn't dismiss it, and the sheet can't be
    // swiped hidden.
    guarded: Boolean = false,
    // Вторые имена: [onDismiss] — [onDismissRequest]; [ok], [dragging], [interactionLocked] держат
    // окно так же, как [guarded].
    onDismiss: () -> Unit = onDismissRequest,
    ok: Boolean = false,
    dragging: Boolean = false,
    interactionLocked: Boolean = false,
    // With confirmClose, a tap outside, a swipe or Escape first asks whether to close.
    confirmClose: Boolean = false,
    // fullHeight stretches the sheet or dialog to its full height; scroll scrolls the body.
    fullHeight: Boolean = false,
    scroll: Boolean = false,
    skipPartiallyExpanded: Boolean = true,
    // Dialog path: resizable animates size changes of the body, maxWidth caps the width,
    // elevation is the tonal elevation. container and scrim set the colours on both paths.
    resizable: Boolean = false,
    maxWidth: Dp = 560.dp,
    container: Color? = null,
    scrim: Color? = null,
    elevation: Dp = 6.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val page = container ?: pageColor()
    val held = guarded || ok || dragging || interactionLocked
    var asking by remember { mutableStateOf(false) }
    val tall = if (fullHeight) Modifier.fillMaxHeight() else Modifier
    val body: @Composable ColumnScope.() -> Unit =
        if (scroll) ({ Column(Modifier.verticalScroll(rememberScrollState())) { content() } }) else content
    CoversScene()
    if (windowClass().sheetsAsDialogs) {
        // Turning off the platform default width lets the modifiers below set the width: 94% of
        // the window, capped at 560dp, so 400dp gives 376dp and 700dp gives 560dp.
        Dialog(
            onDismissRequest = if (confirmClose) ({ asking = true }) else onDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = !held, usePlatformDefaultWidth = false,
                scrimColor = scrim ?: DialogProperties().scrimColor,
            ),
        ) {
            // maxHeight comes from the dialog window's constraints, so the height cap scales with
            // it: an 800dp window allows at most 688dp.
            BoxWithConstraints {
                Surface(
                    modifier = Modifier
                        .widthIn(max = maxWidth)
                        .fillMaxWidth(0.94f)
                        .heightIn(max = maxHeight * 0.86f)
                        .then(tall)
                        .then(if (resizable) Modifier.animateContentSize() else Modifier)
                        .screenPart(true),
                    shape = RoundedCornerShape(30.dp), color = page, tonalElevation = elevation, shadowElevation = 12.dp,
                ) { OnGlass { PlainButtons { Column(Modifier.padding(top = 24.dp)) { body() } } } }
            }
        }
    } else {
        // The sheet state keeps the first confirm lambda it was given, so the lambda reads guarded
        // through this state to see later changes instead of the value at first composition.
        val guard = rememberUpdatedState(held || confirmClose)
        val ask = rememberUpdatedState(confirmClose)
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            // tap-away hides the keyboard
            modifier = Modifier.tapAwayHidesKeyboard()
                .sheetImePadding()
                .screenPart(true)
                .then(tall),
            // while guarded, the sheet refuses to move to Hidden; with confirmClose it asks instead
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded) { v ->
                if (v == SheetValue.Hidden && ask.value) asking = true
                v != SheetValue.Hidden || !guard.value
            },
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
            containerColor = page,
            scrimColor = scrim ?: BottomSheetDefaults.ScrimColor,
        ) { PlainButtons { OnGlass { body() } } }
    }
    if (asking) AlertDialog(
        onDismissRequest = { asking = false },
        confirmButton = { TextButton({ asking = false; onDismiss() }) { AppText("Закрыть") } },
        dismissButton = { TextButton({ asking = false }) { AppText("Остаться") } },
        text = { AppText("Закрыть без сохранения?") },
    )
}
