package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.Haptics
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import com.zenmerex.app.ui.emoji.EmojiToggleButton
import kotlin.reflect.KClass

/**
 * Composer body for one dictation kind: while recording or transcribing only the dictation row is shown,
 * otherwise the text field with its attach, delivery, queue, stop, microphone and send controls.
 */
@Composable
private fun AnimatedContentScope.composerSendRow(
    expanded: Boolean,
    controller: ChatController,
    speaking: Speaker.State,
    haptics: Haptics,
    dictationState: State<Dictation>,
    textState: State<TextFieldValue>,
    attachmentsState: State<List<*>>,
    startingState: State<Any?>,
    toolbar: FormattingToolbar,
    busy: Boolean,
    delivery: Delivery,
    holdUntil: Long?,
    markdown: MarkdownVisualTransformation,
    emoji: EmojiKeyboardState?,
    onPickReply: (String) -> Unit,
    enterToSend: Boolean,
    onPasteFiles: () -> Unit,
    fieldFocus: FocusRequester,
    requestInputFocus: Boolean,
    pendingCount: Int,
    onOpenQueue: () -> Unit,
    attachActions: List<ChatAction>?,
    onAttach: () -> Unit,
    deliveryMenu: MutableState<Boolean>,
    onMic: () -> Unit,
    haptic: HapticFeedback,
    onExpandedChange: (Boolean) -> Unit,
    sendMenu: MutableState<Boolean>,
    usageResetAt: Long?,
    scheduleOpen: MutableState<Boolean>,
    kind: KClass<*>,
) {
    // Layout is chosen by kind. Only Recording and Transcribing replace the whole composer with
    // the dictation row; every other kind keeps the text field.
    if (kind != Dictation.Recording::class && kind != Dictation.Transcribing::class) {
        // When expanded, this column and the weighted rows below fill the available height so the
        // field can grow; collapsed, everything wraps its content.
        Column(if (expanded) Modifier.fillMaxHeight() else Modifier) {
            DictationNotices(controller.dictator, dictationState.value)
            (dictationState.value as? Dictation.Unavailable)?.let { u ->
                Row(
                    Modifier.fillMaxWidth().padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.Info,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    AppText(
                        u.message,
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The action control appears only when the Unavailable state carries an
                    // action. While u.busy it becomes a spinner so the action cannot be run again.
                    u.action?.let { a ->
                        if (u.busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(horizontal = 12.dp).size(16.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            TextButton(onClick = { controller.runSttAction(a) }) {
                                SttActionLabel(a)
                            }
                        }
                    }
                    // Dismissing clears the dictation error through the controller; no local state
                    // hides this row.
                    IconButton(onClick = { controller.dismissDictationError() }) {
                        Icon(Icons.Outlined.Close, contentDescription = null)
                    }
                }
            }
            ComposerSpeech(controller, speaking)
            // The send button is shown for non-blank text, any attachment, or a send already
            // starting. Whitespace-only text with no attachments hides it.
            val sendShown = textState.value.text.isNotBlank() || attachmentsState.value.isNotEmpty() ||
                startingState.value != null
            // Unlike sendShown, this is false while startingState is non-null, so the send button
            // stays visible but cannot fire a second send before the first has started.
            val canSend = (textState.value.text.isNotBlank() || attachmentsState.value.isNotEmpty()) &&
                startingState.value == null
            // Bottom alignment keeps the microphone and send column level with the bottom of a
            // multi-line field.
            Row(
                Modifier.fillMaxWidth().then(if (expanded) Modifier.weight(1f) else Modifier),
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(Modifier.weight(1f).then(if (expanded) Modifier.fillMaxHeight() else Modifier)) {
                    // Only when expanded does the field box take the leftover height, leaving the
                    // control row at its natural height below it.
                    Box(if (expanded) Modifier.weight(1f) else Modifier) {
                        FormattingHost(toolbar, onRegister = { bindFormatting(controller, it) }) {
                            ComposerField(
                                expanded, busy, delivery, holdUntil, controller, markdown, emoji, onPickReply,
                                haptics, enterToSend, onPasteFiles, fieldFocus, requestInputFocus, textState,
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (emoji != null) {
                            EmojiToggleButton(emoji, fieldFocus, size = RowButton)
                        }
                        Box {
                            // The attach menu's open state is remembered here. It is only shown
                            // when attachActions is non-null, and onAttachClick decides between
                            // opening it and calling onAttach.
                            val attachMenu = remember { mutableStateOf(false) }
                            ComposerAttachButton(
                                onClick = { onAttachClick(attachActions, onAttach, attachMenu) },
                                size = RowButton,
                            )
                            if (attachActions != null) {
                                DropdownMenu(attachMenu.value, { attachMenu.value = false }) {
                                    AttachMenuItems(attachActions, attachMenu)
                                }
                            }
                        }
                        // The delivery mode picker and the stop button exist only while busy,
                        // since they apply to an in-progress reply.
                        if (busy) {
                            Box {
                                Row(
                                    Modifier
                                        .height(RowButton)
                                        .clip(RoundedCornerShape(12.dp))
                                        .clickable(onClickLabel = "Выбрать режим отправки") {
                                            deliveryMenu.value = true
                                        }
                                        .semantics(mergeDescendants = true) { deliverySemantics(delivery) }
                                        .padding(horizontal = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        deliveryIcon(delivery),
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                    Icon(
                                        Icons.Outlined.ExpandMore,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }
                                DropdownMenu(deliveryMenu.value, { deliveryMenu.value = false }) {
                                    DeliveryMenuItems(controller, deliveryMenu)
                                }
                            }
                        }
                        // The queue chip is hidden when nothing is pending; a zero or negative
                        // count shows nothing.
                        if (pendingCount > 0) {
                            Surface(
                                onClick = onOpenQueue,
                                modifier = Modifier
                                    .weight(1f, fill = false)
                                    .semantics(mergeDescendants = true) { pendingSemantics(pendingCount) },
                                shape = RoundedCornerShape(50),
                                color = MaterialTheme.colorScheme.primaryContainer,
                            ) {
                                PendingQueueLabel(pendingCount)
                            }
                        }
                        if (busy) {
                            IconButton(
                                onClick = { onStopClick(controller, haptics) },
                                modifier = Modifier.size(RowButton),
                            ) {
                                Icon(Icons.Outlined.Stop, contentDescription = null)
                            }
                        }
                    }
                }
                // The microphone shrinks to 40.dp while the send button is shown beneath it, and
                // is RowButton-sized otherwise.
                val micSize by animateDpAsState(if (sendShown) 40.dp else RowButton, label = "mic")
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    MicButton(controller, { onMicClick(controller, onMic, haptics) }, micSize)
                    // The send button expands from and shrinks toward the top so it appears to
                    // slide out from under the microphone.
                    AnimatedVisibility(
                        visible = sendShown,
                        enter = fadeIn() + expandVertically(expandFrom = Alignment.Top),
                        exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Top),
                    ) {
                        SendButton(
                            canSend, haptic, onExpandedChange, controller, startingState, sendMenu,
                            usageResetAt, haptics, scheduleOpen,
                        )
                    }
                }
            }
        }
    } else {
        // During recording or transcription the speech controls remain, and the dictation row
        // triggers haptic feedback through buzz.
        Column {
            ComposerSpeech(controller, speaking)
            DictationRow(controller.dictator, dictationState.value) { buzz(haptics) }
        }
    }
}
