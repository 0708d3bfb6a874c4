/*
 * Maps one composer key event to at most one action and returns whether the event was consumed, so
 * unconsumed keys reach the text field. Checks run top to bottom, and the first match wins. Text
 * edits go through controller.setText with a new string built from controller.text.value, and the
 * two send paths buzz haptics only when a send actually happens.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zenmerex.app.ui.Haptics
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

/**
 * Desktop key shortcuts for the composer. Order: Esc closes the emoji keyboard, reply pick,
 * Ctrl/Meta+Enter send, Shift+Enter newline, Enter send (if enabled), file paste, md formatting.
 */
internal class KeyShortcutHandler(
    private val emoji: EmojiKeyboardState?,
    private val onPickReply: ((Boolean) -> Boolean)?,
    private val controller: ChatController,
    private val enterToSend: Boolean,
    private val onPasteFiles: (() -> Boolean)?,
    private val haptics: Haptics,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        val down = e.type == KeyEventType.KeyDown
        if (down && e.key == Key.Escape && emoji?.open == true) {
            emoji.close()
            return true
        }
        // This test needs no key-down, so it fires for any event ReplyPick.direction maps. The
        // Boolean from onPickReply is dropped, and the event is consumed either way.
        if (onPickReply != null && ReplyPick.direction(e) != null) {
            onPickReply.invoke(ReplyPick.direction(e)!!)
            return true
        }
        // This is tested before the Shift+Enter branch, so Ctrl+Shift+Enter sends rather than
        // inserting a newline.
        if (down && e.key == Key.Enter && (e.isCtrlPressed || e.isMetaPressed)) {
            if (controller.canSend()) {
                buzz(haptics)
                controller.send()
            }
            // Enter is consumed even when canSend() is false, so the field gets no stray newline.
            return true
        }
        if (down && e.key == Key.Enter && e.isShiftPressed) {
            controller.setText(MarkdownInput.insert(controller.text.value, "\n"))
            return true
        }
        // With enterToSend off, plain Enter falls through to the paste and formatting checks.
        if (enterToSend && down && e.key == Key.Enter) {
            if (controller.canSend()) {
                buzz(haptics)
                controller.send()
            }
            return true
        }
        // Shift is excluded, so Ctrl+Shift+V goes on to formattingShortcut.
        if (down && e.key == Key.V && (e.isCtrlPressed || e.isMetaPressed) && !e.isShiftPressed) {
            // Unhandled file paste leaves the event to the text field.
            return onPasteFiles?.invoke() ?: false
        }
        val format = formattingShortcut(e)
        if (format != null) {
            controller.setText(format(controller.text.value))
            return true
        }
        // format is null here, so this returns false and leaves the event unhandled.
        return format != null
    }
}
