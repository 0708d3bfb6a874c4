package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.R
import com.zenmerex.app.core.emoji.EmojiEditing
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.Haptics
import com.zenmerex.app.ui.sideways
import com.zenmerex.app.ui.emoji.EmojiCatalogCache
import com.zenmerex.app.ui.emoji.EmojiFieldPopup
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.LocalOpenFile

// Body of the composer card: emoji popup, drag handle, reply strip, attachment chips and the
// input row that swaps with the dictation status.
@Composable
private fun ColumnScope.ComposerCardContent(
    emoji: EmojiKeyboardState?,
    controller: ChatController,
    fieldFocus: FocusRequester,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    haptics: Haptics,
    onHandleDrag: (Float) -> Unit,
    onHandleRelease: (Float) -> Unit,
    replyState: State<ReplyRef?>,
    onOpenReply: (ReplyRef) -> Unit,
    attachmentsState: State<List<AttachmentDraft>>,
    dictationState: State<Dictation>,
    speaking: Speaker.State,
    textState: State<TextFieldValue>,
    startingState: State<Boolean>,
    toolbar: FormattingToolbar,
    busy: Boolean,
    delivery: Delivery,
    holdUntil: Long?,
    markdown: MarkdownVisualTransformation,
    onPickReply: (ReplyRef) -> Unit,
    enterToSend: Boolean,
    onPasteFiles: () -> Unit,
    requestInputFocus: Boolean,
    pendingCount: Int,
    onOpenQueue: () -> Unit,
    attachActions: List<AttachAction>,
    onAttach: () -> Unit,
    deliveryMenuState: MutableState<Boolean>,
    onMic: () -> Unit,
    haptic: HapticFeedback,
    sendMenuState: MutableState<Boolean>,
    usageResetAt: Long?,
    scheduleOpenState: MutableState<Boolean>,
) {
    // Reading the states here makes this whole card recompose when any of them changes.
    val reply by replyState
    val attachments by attachmentsState
    val dictation by dictationState
    val text by textState
    val starting by startingState
    if (emoji != null) {
        // Both handlers read controller.text.value at tap time rather than the captured text, so
        // rapid taps build on the latest value. requestFocus throws when the requester is not
        // attached to a composed field, for example while the dictation row replaces the input.
        // runCatching swallows that so the inserted emoji is still kept.
        EmojiFieldPopup(
            emoji = emoji,
            onValue = { e ->
                controller.setText(EmojiEditing.insert(controller.text.value, e, EmojiCatalogCache.value))
                runCatching { fieldFocus.requestFocus() }
            },
            onBackspace = {
                controller.setText(EmojiEditing.backspace(controller.text.value, EmojiCatalogCache.value))
            },
        )
    }
    // The tick plays before the toggle, and the new value is always the inverse of the expanded
    // value from this composition.
    ComposerHandle(
        expanded,
        {
            haptics.tick()
            onExpandedChange(!expanded)
        },
        onHandleDrag,
        onHandleRelease,
    )
    // The content is still composed while the exit animation runs after reply has become null. The
    // let guards that.
    AnimatedVisibility(visible = reply != null) {
        reply?.let { rt ->
            val ctx = LocalContext.current
            MessageReplyBubble(
                reply = rt,
                senderName = controller.settings.replyQuoteSenderName(rt, ctx),
                body = rt.text,
                interactive = true,
                outgoing = false,
                onReplyClick = { onOpenReply(rt) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                trailing = {
                    // Cancels the reply.
                    IconButton(onClick = { controller.clearReply(); haptics.tick() }) {
                        Icon(Icons.Filled.Close, contentDescription = Phrase.resource(R.string.cancel_reply))
                    }
                },
            )
        }
    }
    if (attachments.isNotEmpty()) {
        // The scroll state is remembered only inside this branch, so the strip starts at its left
        // edge again after the list empties and refills.
        val strip = rememberScrollState()
        Row(
            Modifier.fillMaxWidth().sideways(strip).padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip opens the attached file.
            val openFile = LocalOpenFile.current
            // Removal filters by id on controller.attachments.value, not on this captured list, so
            // two quick removals never bring back a chip removed first.
            attachments.forEach { att ->
                Surface(
                    onClick = { openFile(FileTarget.local(att.file, att.name)) },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 8.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)) {
                        // The icon is decorative, so it has no description. The chip's name text
                        // and the remove button carry the spoken labels.
                        Icon(Icons.Filled.AttachFile, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(4.dp))
                        // A single line keeps every chip in the strip the same height. Long names
                        // scroll with the strip instead of wrapping.
                        Text(att.name, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                        IconButton(onClick = {
                            controller.setAttachments(controller.attachments.value.filterNot { it.id == att.id })
                        }) {
                            Icon(Icons.Filled.Close, contentDescription = Phrase.resource(R.string.remove_attachment_named, att.name), modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
    }

    // The row is swapped whenever the kind of dictation state changes.
    AnimatedContent(
        targetState = dictation::class,
        modifier = if (expanded) Modifier.weight(1f) else Modifier,
        transitionSpec = { fadeIn(tween(100)) togetherWith fadeOut(tween(100)) },
        label = "composer",
    ) { target ->
        if (target != Dictation.Idle::class) {
            // This reads the live dictation, not the target class. Updates within the same kind
            // redraw the status row without re-running the fade.
            VoiceStatusRow(
                dictation = dictation,
                draft = text.annotatedString,
                onCancel = { controller.cancelRecording() },
            )
        } else Row(verticalAlignment = Alignment.Bottom) {
            // Children sit in this order from the start edge: rail, field, queue, attach, send.
            // The row aligns them to the bottom, so the buttons line up with the field's lower
            // edge when it is taller than they are.
            ComposerActionsRail(
                controller = controller,
                toolbar = toolbar,
                attachments = attachments,
                busy = busy,
                markdownVt = markdown,
                expanded = expanded,
            )

            ComposerTextField(
                controller = controller,
                text = text,
                fieldFocus = fieldFocus,
                dictation = dictation,
                speaking = speaking,
                speakStarting = starting,
                emoji = emoji,
                haptics = haptics,
                onExpandedChange = onExpandedChange,
                onPickReply = onPickReply,
                enterToSend = enterToSend,
                onPasteFiles = onPasteFiles,
                expanded = expanded,
                requestInputFocus = requestInputFocus,
            )

            QueueToggleButton(pendingCount = pendingCount, onClick = onOpenQueue)

            Attachments.AttachMenu(actions = attachActions, onAttach = onAttach)

            SendAndQueueSplitButton(
                controller = controller,
                delivery = delivery,
                holdUntilMillis = holdUntil,
                speaking = speaking,
                starting = starting,
                dictation = dictation,
                deliveryMenuOpen = deliveryMenuState,
                onMic = onMic,
                haptic = haptic,
                onExpandedChange = onExpandedChange,
                sendMenuOpen = sendMenuState,
                usageResetAt = usageResetAt,
                scheduleOpen = scheduleOpenState,
            )
        }
    }
}
