package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.voice.SttAction
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Haptics
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

@Composable
private fun RowScope.SttActionLabel(action: SttAction) {
    AppText(action.label)
}

private fun setTextWith(
    controller: ChatController,
    action: (TextFieldValue) -> TextFieldValue,
) {
    // Reads the controller's text when called rather than a captured copy, so the transform
    // applies to the latest value.
    controller.setText(action(controller.text.value))
}

private fun setTextTo(controller: ChatController, it: TextFieldValue) {
    controller.setText(it)
}

private fun setTextWithPicker(
    controller: ChatController,
    action: (TextFieldValue) -> TextFieldValue,
) {
    controller.setText(action(controller.text.value))
}

@Composable
private fun ComposerField(
    expanded: Boolean,
    busy: Boolean,
    delivery: Delivery,
    holdUntil: Long?,
    controller: ChatController,
    markdown: MarkdownVisualTransformation,
    emoji: EmojiKeyboardState,
    onPickReply: (MessageAction) -> Unit,
    haptics: Haptics,
    enterToSend: Boolean,
    onPasteFiles: () -> Unit,
    fieldFocus: FocusRequester,
    requestInputFocus: Boolean,
    textState: State<TextFieldValue>,
) {
    val text = textState.value
    val fieldModifier = if (expanded) {
        Modifier.fillMaxHeight()
    } else {
        // When collapsed, the field starts at 44 dp and grows with its content up to 220 dp.
        Modifier.heightIn(min = 44.dp, max = 220.dp)
    }
    // Shows delivery progress, a pending rate-limit hold, or the default prompt.
    val placeholder = when {
        // Busy with Delivery.Send falls through to the hold or default text, so plain sending
        // shows no progress label.
        busy && delivery != Delivery.Send -> "${deliveryShortLabel(delivery)}…"
        holdUntil != null -> "Уйдёт после сброса лимита — ${MessageTime.scheduleLabel(holdUntil)}"
        else -> "Спросите или поручите…"
    }
    // Keyed on controller so the callback stays the same across recompositions and is rebuilt only
    // when the controller changes.
    val onValueChange = remember(controller) {
        { newText: TextFieldValue -> setTextTo(controller, newText) }
    }
    val onAction = remember(controller) {
        {
                action: (TextFieldValue) -> TextFieldValue ->
            setTextWithPicker(controller, action)
            Unit
        }
    }
    val visualTransformation: VisualTransformation = markdown
    // Keyboard handling for the field: Enter sends when enabled, Shift+Enter inserts a line break.
    val onKeyEvent = remember(emoji, onPickReply, controller, haptics, enterToSend, onPasteFiles) {
        { event: KeyEvent ->
            if (enterToSend && event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed) {
                // Enter is consumed even when canSend() is false, so a blocked send does not drop
                // a line break into the text. Only KeyDown is handled, so the matching KeyUp
                // passes through.
                if (controller.canSend()) {
                    buzz(haptics)
                    controller.send()
                }
                // Returning true stops the field from treating this Enter as a newline.
                true
            } else {
                false
            }
        }
    }
    val onSend = remember(controller, haptics) {
        {
            if (controller.canSend()) {
                // The haptic fires only when a send actually goes out, the same rule the Enter
                // path uses.
                buzz(
                    haptics,
                )
                controller.send()
            }
        }
    }
    ComposerTextArea(
        text,
        onValueChange,
        onAction,
        fieldModifier,
        placeholder,
        visualTransformation,
        onKeyEvent,
        onSend,
        fieldFocus,
        requestInputFocus,
    )
}

@Composable
private fun ComposerFieldHost(
    expanded: Boolean,
    busy: Boolean,
    delivery: Delivery,
    holdUntil: Long?,
    controller: ChatController,
    markdown: MarkdownVisualTransformation,
    emoji: EmojiKeyboardState,
    onPickReply: (MessageAction) -> Unit,
    haptics: Haptics,
    enterToSend: Boolean,
    onPasteFiles: () -> Unit,
    fieldFocus: FocusRequester,
    requestInputFocus: Boolean,
    textState: State<TextFieldValue>,
) {
    RichPaste {
        ComposerField(
            expanded,
            busy,
            delivery,
            holdUntil,
            controller,
            markdown,
            emoji,
            onPickReply,
            haptics,
            enterToSend,
            onPasteFiles,
            fieldFocus,
            requestInputFocus,
            textState,
        )
    }
}

private fun onAttachClick(
    attachActions: List<MessageAction>?,
    onAttach: () -> Unit,
    attachMenu: MutableState<Boolean>,
) {
    // A non-null list opens the menu even when it is empty. Only null goes straight to onAttach.
    if (attachActions != null) {
        attachMenu.value = true
    } else {
        onAttach()
    }
}

@Composable
private fun MessageActionLabel(action: MessageAction) {
    AppText(action.label)
}

private fun onActionClick(action: MessageAction, attachMenu: MutableState<Boolean>) {
    // The menu is closed before the action runs, so it is dismissed even if onClick throws or
    // opens other UI.
    attachMenu.value = false
    action.onClick()
}

@Composable
private fun MessageActionIcon(action: MessageAction) {
    Icon(action.icon, contentDescription = null)
}
