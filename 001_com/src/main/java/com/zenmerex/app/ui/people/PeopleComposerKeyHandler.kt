/*
 * Maps each key event from a chat composer's text field to at most one action and returns whether
 * the event was consumed. The cases are checked in a fixed priority order: an open mention picker,
 * Escape for the emoji keyboard and then for editing, reply picking, the Up arrow in an empty
 * field, the Enter variants, paste, and finally formatting shortcuts. The field text is read
 * through State objects. The highlighted mention row and the dismissed mention start are written
 * through MutableState, so anything sharing that state sees the change.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.chat.ReplyPick
import com.zenmerex.app.ui.chat.formattingShortcut
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

/**
 * Because it implements (KeyEvent) -> Boolean, an instance can be passed directly as a key
 * handler. Its flags are vals, so they stay fixed for the life of the instance.
 */
internal class PeopleComposerKeyHandler(
    private val mentionOpen: Boolean,
    private val mentionCandidates: List<People.Member>,
    private val typingMention: Mentions.Typing?,
    private val emoji: EmojiKeyboardState,
    private val editing: String?,
    private val onCancelEdit: () -> Unit,
    private val onPickReply: ((Boolean) -> Unit)?,
    private val onEditLast: () -> Unit,
    private val enabled: Boolean,
    private val onSend: () -> Unit,
    private val onValue: (TextFieldValue) -> Unit,
    private val enterToSend: Boolean,
    private val onPaste: () -> Boolean,
    private val mentionRow: MutableState<Int>,
    private val thisColumn: ColumnScope,
    private val mentionDismissed: MutableState<Int?>,
    private val current: State<TextFieldValue>,
    private val latestValue: State<TextFieldValue>,
    private val field: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Combined below with modifiers: Ctrl or Meta is checked before Shift, so Ctrl+Shift+Enter
        // sends rather than inserting a newline.
        val down = e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)
        return when {
            // mention picker navigation / selection takes priority over other keys
            mentionOpen && e.type == KeyEventType.KeyDown && !e.isCtrlPressed && !e.isShiftPressed && e.key == Key.DirectionDown -> {
                // Wraps around: with 3 candidates, row 2 moves to 0.
                mentionRow.value = (mentionRow.value + 1) % mentionCandidates.size; true
            }
            mentionOpen && e.type == KeyEventType.KeyDown && !e.isCtrlPressed && !e.isShiftPressed && e.key == Key.DirectionUp -> {
                // Adding the size before the modulo keeps the result non-negative: row 0 with 3
                // candidates gives (0 - 1 + 3) % 3 = 2.
                mentionRow.value = (mentionRow.value - 1 + mentionCandidates.size) % mentionCandidates.size; true
            }
            mentionOpen && e.type == KeyEventType.KeyDown && !e.isCtrlPressed && !e.isShiftPressed &&
                (e.key == Key.Enter || e.key == Key.NumPadEnter || e.key == Key.Tab) -> {
                // getOrNull skips a row outside the list, but the key is consumed either way, so
                // Enter or Tab never sends while the picker is open.
                mentionCandidates.getOrNull(mentionRow.value)?.let { thisColumn.pickMention(typingMention, onValue, latestValue, field, it) }; true
            }
            mentionOpen && e.type == KeyEventType.KeyDown && e.key == Key.Escape -> {
                // Stores the start of the mention being typed, or null when there is none.
                mentionDismissed.value = typingMention?.start; true
            }
            e.type == KeyEventType.KeyDown && e.key == Key.Escape &&
                emoji.open -> { emoji.close(); true }
            e.type == KeyEventType.KeyDown && e.key == Key.Escape &&
                editing != null -> { onCancelEdit(); true }
            // A non-null direction is passed on as the Boolean argument. A null direction means
            // the key is not a reply-pick key.
            editing == null && onPickReply != null && ReplyPick.direction(e) != null -> {
                onPickReply.invoke(ReplyPick.direction(e)!!); true
            }
            // Fires only when the text is empty and no edit is active.
            e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp && editing == null && current.value.text.isEmpty() && !e.isShiftPressed && !e.isCtrlPressed -> {
                onEditLast(); true
            }
            down && (e.isCtrlPressed || e.isMetaPressed) -> {
                if (enabled) onSend(); true
            }
            down && e.isShiftPressed -> {
                // Shift+Enter inserts a newline at the current value instead of sending.
                onValue(MarkdownInput.insert(current.value, "\n")); true
            }
            // Without enterToSend, plain Enter falls through and is left to the field unless
            // formattingShortcut matches it.
            down && enterToSend -> {
                if (enabled) onSend(); true
            }
            e.type == KeyEventType.KeyDown && e.key == Key.V &&
                (e.isCtrlPressed || e.isMetaPressed) && !e.isShiftPressed -> onPaste()
            else -> {
                val fmt = formattingShortcut(e)
                // A null result means the event is not a formatting shortcut, so returning false
                // passes it on.
                if (fmt != null) { onValue(fmt(current.value)); true } else false
            }
        }
    }
}
