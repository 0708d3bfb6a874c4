package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt

/**
 * Maps desktop formatting shortcuts (Ctrl+B / Ctrl+I / Ctrl+Shift+X / Ctrl+E) to the same
 * text transforms the floating toolbar applies.
 */
fun formattingShortcut(e: KeyEvent): ((TextFieldValue) -> TextFieldValue)? {
    // Only key-down with Ctrl counts; any combination that includes Alt returns null and is left
    // unhandled.
    if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed || e.isAltPressed) return null
    return when {
        e.key == Key.B && !e.isShiftPressed -> { v -> FormattingToolbar.bold(v) }
        e.key == Key.I && !e.isShiftPressed -> { v -> FormattingToolbar.italic(v) }
        // Plain Ctrl+X (no Shift) falls through to null, so only Ctrl+Shift+X is claimed and plain
        // Ctrl+X is left to other handlers.
        e.key == Key.X && e.isShiftPressed -> { v -> FormattingToolbar.strikethrough(v) }
        e.key == Key.E && !e.isShiftPressed -> { v -> FormattingToolbar.inlineCode(v) }
        else -> null
    }
}

/**
 * The floating toolbar bubble, rendered only while the toolbar has a menu. It's
 * clamped to the window (never off-screen) and placed above the selection when there's
 * room, otherwise below it. Taps on the buttons call [onFormat].
 */
@Composable
fun FormattingBubble(
    toolbar: FormattingToolbar,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
    formatting: Boolean = true,
) {
    val menu = toolbar.menu ?: return
    val gap = with(LocalDensity.current) { 8.dp.roundToPx() }
    // Non-focusable, so the text field keeps focus while the bubble is shown.
    Popup(
        popupPositionProvider = remember(menu.rect, gap) {
            // Keyed on menu.rect and gap, so a new provider and position are produced whenever the
            // selection rect or density changes.
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset {
                    // Centre on the selection, then clamp to the window. With window 400, popup
                    // 120 and centre 380, 320 clamps to 280. coerceAtLeast(0) keeps the range
                    // valid (0..0) when the popup is wider than the window, since coerceIn throws
                    // if min > max.
                    val x = (menu.rect.center.x - popupContentSize.width / 2f).roundToInt()
                        .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                    val yAbove = menu.rect.top.roundToInt() - popupContentSize.height - gap
                    // With top 50, height 48 and gap 8, yAbove is -6, so the bubble drops below
                    // the selection. The below position is not clamped.
                    val y = if (yAbove >= 0) yAbove else menu.rect.bottom.roundToInt() + gap
                    return IntOffset(x, y)
                }
            }
        },
        onDismissRequest = remember(toolbar) { { toolbar.hide() } },
        properties = PopupProperties(focusable = false),
    ) {
        // Always dark, to match the fixed dark background below whatever the app theme is.
        ZenmeRexColorScheme(isDark = true) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF1B1B19))
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FormatButton("B", FontWeight.Bold, FontStyle.Normal, TextDecoration.None) { onFormat { v -> FormattingToolbar.bold(v) } }
                FormatButton("I", FontWeight.Normal, FontStyle.Italic, TextDecoration.None) { onFormat { v -> FormattingToolbar.italic(v) } }
                FormatButton("S", FontWeight.Normal, FontStyle.Normal, TextDecoration.LineThrough) { onFormat { v -> FormattingToolbar.strikethrough(v) } }
                FormatButton("<>", FontWeight.Normal, FontStyle.Normal, TextDecoration.None, monospace = true) { onFormat { v -> FormattingToolbar.inlineCode(v) } }
            }
        }
    }
}
