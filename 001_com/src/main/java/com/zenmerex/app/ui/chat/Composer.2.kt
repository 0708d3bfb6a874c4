package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.rememberHaptics
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

@Composable
fun Composer(
    controller: ChatController,
    busy: Boolean,
    pendingCount: Int,
    /** Local instant the recorded period resets. */
    usageResetAt: Long? = null,
    /** If set and still in the future, a held strip shows this absolute time. */
    holdUntil: Long? = null,
    enterToSend: Boolean = false,
    onAttach: () -> Unit,
    onMic: () -> Unit,
    onOpenQueue: () -> Unit,
    /** Whether this composer is the expanded sheet or the inline strip. */
    expanded: Boolean = false,
    onExpandedChange: ((Boolean) -> Unit)? = {},
    /** Dragging the morph handle, so the input can be resized elastically
     *  instead of only flipped between two sizes. */
    onHandleDrag: ((Float) -> Unit)? = {},
    onHandleRelease: ((Float) -> Unit)? = {},
    /** Clipboard paste; true when it carried an image so we skip the text paste. */
    onPasteFiles: (() -> Boolean)? = null,
    /** Attach-menu entries; when null the composer falls back to the local
     *  file picker. */
    attachActions: List<MessageAction>? = null,
    /** Opens the replied-to message's source. */
    onOpenReply: ((ReplyRef) -> Unit)? = null,
    /** Reply-pick entry from the compact strip. */
    onPickReply: ((Boolean) -> Boolean)? = null,
    /** Emoji keyboard state; null disables emoji. */
    emoji: EmojiKeyboardState? = null,
    /** Rendered above the input bar. When null, the composer falls back to
     *  its own reply/sending strips + input bar. */
    modifier: Modifier = Modifier,
    /** Host-owned field focus; null keeps a composer-local requester. */
    inputFocus: FocusRequester? = null,
    /** Asks for focus on the input field. */
    requestInputFocus: Boolean = false,
) {
    val text by controller.text.collectAsState()
    val reply by controller.replyTo.collectAsState()
    // The host's requester is used when supplied; otherwise a local one is remembered so it
    // survives recomposition.
    val focusToken = inputFocus ?: remember { FocusRequester() }
    // Keyed on the controller, so a new controller restarts the collection; every emission on
    // focusField asks the field for focus.
    LaunchedEffect(controller) {
        controller.focusField.collect { focusToken.requestFocus() }
    }
    val attachments by controller.attachments.collectAsState()
    val dictation by controller.dictation.collectAsState()
    // Without a speaker state flow this stays null and the speaking strip never shows.
    val speaking: Speaker.State? = controller.speakerState?.collectAsState()?.value
    val explicit by controller.explicitDelivery.collectAsState()
    val starting by controller.starting.collectAsState()
    val suggestions by controller.suggestions.collectAsState()
    val haptic = LocalHapticFeedback.current
    val haptics = rememberHaptics()

    // Explicit choice wins; otherwise a busy chat uses the controller's effective delivery.
    val delivery = explicit ?: if (busy) controller.effectiveDelivery() else Delivery.Send
    var deliveryMenu by remember { mutableStateOf(false) }
    var sendMenu by remember { mutableStateOf(false) }
    var showSchedule by remember { mutableStateOf(false) }

    // Scheduling closes the dialog and asks the host to collapse; a blank schedule string is
    // passed to scheduleSend as null.
    if (showSchedule) {
        ScheduleDialog(
            sendLabel = "Отправить позже",
            scheduleLabel = "Запланировать",
            null,
            onSchedule = { at, sched ->
                controller.scheduleSend(at, sched.ifBlank { null })
                showSchedule = false
                onExpandedChange?.invoke(false)
            },
            onDismiss = { showSchedule = false },
        )
    }

    // Markdown formatting: source text stays markup, only displayed emphasised.
    val formatToolbar = remember { FormattingToolbar() }
    val mdMarker = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    val mdQuote = MaterialTheme.colorScheme.primary
    // Rebuilt only when either colour changes, so the field keeps the same transformation instance
    // across ordinary recompositions.
    val markdown = remember(mdMarker, mdQuote) {
        MarkdownVisualTransformation(mdMarker, mdQuote)
    }

    // Remembered per controller so KeyboardImages receives a stable callback between
    // recompositions.
    val onImagesChanged: (List<MessageAction>) -> Unit = remember(controller) {
        { images -> controller.setAttachments(images) }
    }
    KeyboardImages(onImagesChanged) {
    // The whole band is one surface so the morph animates as a single slab.
    val containerAlpha by animateFloatAsState(
        targetValue = if (expanded) 1f else 0.35f,
        animationSpec = tween(180, easing = FastOutSlowInEasing),
        label = "composerBand",
    )
    // Band alpha animates from 0.35 to 1 over 180 ms as expanded flips, so the whole band fades
    // together.
    Surface(
        color = com.zenmerex.app.ui.theme.ChatColors.band().copy(alpha = containerAlpha),
        tonalElevation = 1.dp,
        modifier = modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            val peer = controller.peerName
            if (above != null) {
                above()
            } else {
                // The strip appears while busy or while anything is pending; its own busy flag
                // follows starting, not the busy parameter.
                if (busy || pendingCount > 0) {
                    QueuedStrip(
                        busy = starting != null,
                        agent = controller.agentName,
                        pendingCount = pendingCount,
                        onOpenQueue = onOpenQueue,
                    )
                }
                // reply is a delegated state property, so the null check does not smart-cast; the
                // !! relies on the check just above.
                if (reply != null) {
                    ReplyPreviewStrip(
                        reply = reply!!,
                        peerName = peer,
                        onOpenSource = onOpenReply,
                        onClear = controller::clearReply,
                    )
                }
            }
            // Compared against the clock only at composition, so the strip goes away on the next
            // recomposition after holdUntil passes, not exactly at it.
            if (!expanded && holdUntil != null && holdUntil > System.currentTimeMillis()) {
                HeldStrip(holdUntil)
            }
            if (!expanded && attachments.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(androidx.compose.foundation.rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Single-line label with ellipsis, sized like body text.
                    val labelSize = MaterialTheme.typography.bodySmall.fontSize
                    attachments.forEach { a ->
                        // Name tail only, so a chip stays a small pill.
                        val nm = a.label.substringAfter(';', a.label).removePrefix("attach-")
                        // Tapping a chip removes that attachment by its token.
                        ActionChip(
                            onClick = { controller.removeAttachment(a.token) },
                            label = {
                                Text(
                                    "$nm ✕", fontSize = labelSize,
                                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                            },
                        )
                    }
                }
            }
            if (!expanded && formatToolbar.visible) {
                FormattingToolbarRow(formatToolbar, text, controller::setText)
            }
            // Copied to a local so stt.state can be type-checked below.
            val stt = dictation
            // When not expanded, speaking takes precedence over dictation; when expanded the
            // dictation row shows even while speaking.
            if (!expanded && speaking != null) {
                SpeakingStrip(onStop = { controller.speaker?.stop() })
            } else if (stt != null) {
                val rec = stt.state is com.zenmerex.app.core.voice.DictationState.Recording
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The level graph is drawn only while the dictation state is Recording.
                    if (rec) {
                        // Realtime level graph of the recorder's amplitudes.
                        val amps = controller.micAmps.takeIf { rec }?.collectAsState()
                        LevelPulseAnimation(
                            active = rec,
                            amplitudes = amps?.value ?: controller.micAmps,
                        )
                    }
                    // A blank transcript falls back to the listening label; longer text is cut at
                    // two lines.
                    Text(
                        stt.text.ifBlank { com.zenmerex.app.core.i18n.Strings.composerListening },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Stop dictation and settle now.
                    IconButton(onClick = {
                        controller.endDictation()
                    }) {
                        Icon(
                            Icons.Filled.Stop,
                            com.zenmerex.app.core.i18n.Strings.actionFinish,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    // Cancel stops haptic feedback before discarding the dictation; the stop
                    // button above only ends it.
                    IconButton(onClick = {
                        haptics.stop()
                        controller.cancelDictation()
                    }) {
                        Icon(
                            Icons.Filled.Close,
                            com.zenmerex.app.core.i18n.Strings.actionCancel,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            // Slash and mention suggestions share one list and show only when expanded; otherwise
            // they get an empty list.
            com.zenmerex.app.ui.slash.SlashSuggestions(
                matches = if (expanded) suggestions else emptyList(),
                onPick = { controller.pickSlashSuggestion(it) },
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            MentionSuggestions(
                controller = controller,
                matches = if (expanded) suggestions else emptyList(),
                onPick = { controller.pickMention(it) },
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            // When expanded, the compact row with attach and mic is shown; otherwise the full band
            // composer with the field.
            if (expanded) {
                // Compact row: attach + mic; tapping the middle asks to expand.
                TelegramComposerRow(
                    stripVisible = true,
                    onExpand = { onExpandedChange?.invoke(true) },
                    onMic = onMic,
                    agentName = controller.agentName,
                    attachActions = attachActions,
                    onAttachLocalFiles = onAttach,
                    emoji = emoji,
                    onPickReply = onPickReply,
                )
            } else {
                // Full composer: field plus a bottom row with attach, an optional
                // reply-document handle and send/mic.
                TelegramBandComposer(
                    text = text,
                    onTextChange = controller::setText,
                    canSend = if (Platform.isAndroid) {
                        (text.isNotBlank() || attachments.isNotEmpty()) && !expanded
                    } else {
                        // Send is enabled when there is non-blank text or at least one attachment.
                        text.isNotBlank() || attachments.isNotEmpty()
                    },
                    onSend = { controller.send() },
                    enterToSend = enterToSend,
                    onPasteImage = onPasteFiles,
                    onOpenMedia = onAttach,
                    // Without a picker entry there is no document affordance.
                    onOpenDocs = onPickReply,
                    hasDocs = controller.replyTo.collectAsState().value != null,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    toolbar = formatToolbar,
                    forgeAgent = controller.agentName.takeIf {
                        // The agent name is passed only on desktop and only when the capabilities
                        // include "tunnel"; otherwise it is null.
                        Platform.isDesktop && controller.caps.capabilities.contains("tunnel")
                    },
                    // On desktop the morph handle needs an open chat.
                    onExpandedChange = onExpandedChange?.takeIf {
                        // On other platforms the callback is always passed; on desktop it is
                        // dropped while there is no agent name.
                        !Platform.isDesktop || controller.agentName != null
                    },
                    markdownTransform = markdown,
                    emoji = emoji,
                    isGenerating = busy,
                    // Default schedule time: the recorded reset while it still lies ahead.
                    scheduleAt = usageResetAt?.takeIf { ts -> ts > System.currentTimeMillis() },
                    onAttachEntry = controller::addAttachment,
                    requestFocus = requestInputFocus,
                    reportMetrics = enterToSend && Platform.isAndroid && expanded,
                    onMetricsChange = controller::updateDraftMetrics,
                )
            }
        }
    }
    }
}
