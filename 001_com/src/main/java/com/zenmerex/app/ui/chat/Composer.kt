package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.FormatStrikethrough
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Title
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.Delivery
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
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
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.rememberHaptics
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Haptics
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.State
import com.zenmerex.app.core.emoji.EmojiEditing
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.zenmerex.app.core.voice.SttModels
import com.zenmerex.app.ui.DropdownMenuItem
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextButton
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.DropdownMenu
import androidx.compose.foundation.background
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.CircularProgressIndicator
import com.zenmerex.app.ui.withTap
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import com.zenmerex.app.platform.verticalResizeCursor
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Photo
import com.zenmerex.app.core.model.MediaRefs
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.input.VisualTransformation
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.voice.SttAction
import androidx.compose.material.icons.outlined.Queue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Density
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Stop
import com.zenmerex.app.ui.emoji.EmojiToggleButton
import kotlin.reflect.KClass
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.filled.AttachFile
import com.zenmerex.app.ui.sideways
import com.zenmerex.app.ui.emoji.EmojiCatalogCache
import com.zenmerex.app.ui.emoji.EmojiFieldPopup
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.LocalOpenFile
import androidx.compose.runtime.rememberUpdatedState

/**
 * Each entry is a button label, its icon and a transform applied to the current TextFieldValue,
 * which returns the edited value.
 */
val formattingActions: List<Triple<String, ImageVector, (TextFieldValue) -> TextFieldValue>> =
    listOf(
        Triple("Жирный", Icons.Outlined.FormatBold, ::boldToken),
        Triple("Курсив", Icons.Outlined.FormatItalic, ::italicToken),
        Triple("Зачёркнутый", Icons.Outlined.FormatStrikethrough, ::strikeToken),
        Triple("Код", Icons.Outlined.Code, ::codeToken),
        Triple("Заголовок", Icons.Outlined.Title, ::headingToken),
        Triple("Цитата", Icons.Outlined.FormatQuote, ::quoteToken),
        Triple("Таблица", Icons.Outlined.TableChart, ::tableToken),
    )

private val RowButton = 44.dp
private const val QueueFontScale = 1.3f

/**
 * No else branch: each mapping compiles only while it covers every Delivery value, so a new value
 * must be added here and in the three functions below.
 */
internal fun deliveryLabel(d: Delivery): String = when (d) {
    Delivery.Send -> "Отправить"
    Delivery.Steer -> "Дополнить сейчас"
    Delivery.Interrupt -> "Перебить и отправить"
    Delivery.Queue -> "Поставить в очередь"
}

/** Queue-chip number: shown verbatim, except counts above 99 render as "99+". */
internal fun queueCount(n: Int): String = if (n > 99) "99+" else n.toString()
/**
 * Compact variants of deliveryLabel. Send keeps the same text in both.
 */
internal fun deliveryShortLabel(d: Delivery): String = when (d) {
    Delivery.Send -> "Отправить"
    Delivery.Steer -> "Дополнить"
    Delivery.Interrupt -> "Перебить"
    Delivery.Queue -> "В очередь"
}

/**
 * Send and Steer share the Bolt icon, so only the label tells them apart.
 */
internal fun deliveryIcon(d: Delivery): ImageVector = when (d) {
    Delivery.Send, Delivery.Steer -> Icons.Outlined.Bolt
    Delivery.Interrupt -> Icons.Outlined.SwapHoriz
    Delivery.Queue -> Icons.AutoMirrored.Outlined.PlaylistAdd
}

internal fun deliveryHint(d: Delivery): String = when (d) {
    Delivery.Send -> ""
    Delivery.Steer ->
        "Указание уйдёт в текущий ход; если агент не может принять его сейчас — " +
            "встанет в очередь"
    Delivery.Interrupt -> "Текущий ход будет прерван, затем агент получит это сообщение"
    Delivery.Queue -> "Сообщение подождёт окончания хода; до доставки его можно изменить"
}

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

@Composable
private fun MicButton(
    isRecording: Boolean,
    availability: VoiceAvailability,
    haptics: Haptics,
    onTap: () -> Unit,
    onDraftAppend: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val enabled = availability is VoiceAvailability.Available
    var menu by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    var models by
        androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptyList<String>()) }
    Box(modifier) {
        val label = if (isRecording) "Stop dictation" else "Dictate"
        // The model list is refreshed only when dictation starts, not when it stops. A long press
        // always refreshes it before opening the menu.
        IconButton(
            modifier = Modifier.semantics {
                contentDescription = label
                // The button also gets enabled = enabled. This marks it disabled for accessibility
                // services whenever voice is not Available.
                if (!enabled) {
                    disabled()
                }
            },
            enabled = enabled,
            onClick = {
                if (!isRecording) models = ModelCatalog.getSeenModels()
                onTap()
            },
            onLongClick = {
                models = ModelCatalog.getSeenModels()
                menu = true
            },
        ) {
            // The description is null because the button's semantics already carry the label, so
            // it is not announced twice.
            Icon(
                imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                contentDescription = null,
            )
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Keeps only slugs that findModel resolves and whose downloadSize passes
            // isModelDownloaded, so unknown slugs and models with no size are dropped.
            val downloaded = models.filter { slug -> ModelCatalog.findModel(slug)?.downloadSize?.let { ModelCatalog.isModelDownloaded(it) } == true }
            // With nothing downloaded, a disabled placeholder row stands in for the list. Its
            // click does nothing.
            if (downloaded.isEmpty()) {
                DropdownMenuItem(
                    leadingIcon = {
                        Icon(Icons.Outlined.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                    },
                    text = { AppText("No models yet", modifier = Modifier.testTag("dictation_model_empty"), color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    onClick = {},
                    enabled = false,
                )
            } else {
                downloaded.forEach { modelSlug ->
                    val model = ModelCatalog.findModel(modelSlug)!!
                    // Tapping a row closes the menu and fires the haptic first. When
                    // App.transcriber is null, the model switch is skipped without any message.
                    DropdownMenuItem(
                        leadingIcon = {
                            Icon(Icons.Outlined.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                        },
                        text = { AppText(model.displayName + " (" + model.downloadSize + ")") },
                        onClick = {
                            menu = false
                            composerBuzz(haptics)
                            App.transcriber?.switchModel(model)
                        },
                    )
                }
            }
        }
    }
}

/**
 * One full-width row per suggestion. Tapping a row hands it to controller.applySuggestion.
 */
@Composable
private fun SuggestionBar(
    suggestions: List<ChatController.Suggestion>,
    controller: ChatController,
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        suggestions.forEach { sg ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { controller.applySuggestion(sg) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    sg.label,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Without a detail, the row shows only the label, with no spacer.
                sg.detail?.let {
                    Spacer(Modifier.width(8.dp))
                    AppText(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.ComposerSuggestions(
    suggestions: State<*>,
    controller: ChatController,
) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        suggestionsContent(suggestions, controller)
    }
}

private fun dragBy(
    drag: State<(Float) -> Unit>,
    delta: Float,
) {
    dragOf(drag)(delta)
}

private fun releaseWith(
    release: State<(Float) -> Unit>,
    velocity: Float,
) {
    releaseOf(release)(velocity)
}

private fun insertEmoji(
    controller: ChatController,
    composerCard: ColumnScope,
    fieldFocus: FocusRequester,
    e: String,
) {
    controller.setText(EmojiEditing.insert(controller.text.value, e))
    // A focus request that throws, for example when the requester is not attached to a field, is
    // swallowed so the inserted emoji still stays.
    composerCard.runCatching { fieldFocus.requestFocus() }
}

private fun toggleExpanded(
    onExpandedChange: (Boolean) -> Unit,
    expanded: Boolean,
    haptics: Haptics,
) {
    buzz(haptics)
    // The haptic fires before the toggle, and the new value is always the opposite of the one
    // passed in.
    onExpandedChange(!expanded)
}

@Composable
private fun AnimatedVisibilityScope.ReplyPreview(
    replyState: State<ReplyRef?>,
    haptics: Haptics,
    controller: ChatController,
    onOpenReply: ((ReplyRef) -> Unit)?,
) {
    // Keep the last reply through the exit frames so the bar doesn't flash empty.
    val shown = remember { mutableStateOf(replyOf(replyState)) }
    val now = replyOf(replyState)
    // Only a non-null reply overwrites the held one, so after a cancel the previous reply keeps
    // rendering while the exit animation runs.
    if (now != null) setShownReply(shown, now)
    // Renders nothing until a reply has been seen at least once.
    val reply = shownReply(shown) ?: return
    // Keyed on haptics and controller so the cancel lambda stays the same object across
    // recompositions.
    val onCancel =
        remember(haptics, controller) {
            { buzz(haptics); controller.cancelReply() }
        }
    // No open action when the caller gives no handler.
    val onOpen =
        if (onOpenReply == null) null else remember(onOpenReply, reply) { { onOpenReply(reply) } }
    ReplyBar(
        reply = reply,
        onCancel = onCancel,
        onOpen = onOpen,
    )
}

@Composable
internal fun AttachmentRemoveIcon(attachment: AttachmentDraft) {
    // The attachment name goes into the description so each remove icon is told apart by screen
    // readers.
    Icon(Icons.Outlined.Close, contentDescription = "Убрать ${attachment.name}", modifier = Modifier.size(16.dp))
}

/**
 * Sets the label that screen readers announce for the send button.
 */
private fun SemanticsPropertyReceiver.sendButtonDescription(label: String) {
    contentDescription = label
}

/** Dropdown content of the mic button: lists the recognition models and marks the current one. */
@Composable
private fun ColumnScope.MicButtonMenu(
    controller: ChatController,
    models: MutableState<List<String>>,
    menu: MutableState<Boolean>,
) {
    AppText(
        "Модель распознавания",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
    // Without an STT server, this note replaces the loading text even when the list is empty. Any
    // ids already in the list are still shown below.
    if (!controller.hasSttServer()) {
        AppText(
            "Речь распознаёт компьютер чата: Whisper small",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
    } else if (models.value.isEmpty()) {
        AppText(
            "Загружаем список…",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
    }
    // Read once per composition, so every row compares against the same model. If it matches no
    // listed id, no row shows a check mark.
    val current = controller.sttModel()
    // Picking a row stores that model and closes the menu in one step.
    models.value.forEach { id ->
        DropdownMenuItem(
            text = {
                Column {
                    AppText(SttModels.title(id), style = MaterialTheme.typography.bodyMedium)
                    // Models with no hint show only their title.
                    SttModels.hint(id)?.let {
                        AppText(
                            it,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
            onClick = { controller.setSttModel(id); menu.value = false },
            trailingIcon = {
                if (id == current) {
                    Icon(
                        Icons.Outlined.Check,
                        contentDescription = "Выбрано",
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            },
        )
    }
}

@Composable
private fun formattingBubbleContent(
    formatting: Boolean,
    menu: FormattingToolbar.Menu,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
) {
    Column(Modifier.padding(horizontal = 4.dp, vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // listOfNotNull drops any item for which formattingItem returns null, so the row shows
            // only those entries.
            listOfNotNull(
                formattingItem("Вырезать", menu.cut),
                formattingItem("Копировать", menu.copy),
                formattingItem("Вставить", menu.paste),
                formattingItem("Всё", menu.selectAll),
            ).forEach { (label, action) ->
                TextButton(
                    onClick = action,
                    modifier = Modifier.height(38.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp),
                ) {
                    formattingButtonLabel(label)
                }
            }
        }

        // The clipboard row is always shown; the formatting row appears only when formatting is
        // true.
        if (formatting) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each click handler is remembered with onFormat and action as keys, so every
                // button keeps the same lambda across recompositions and gets a new one only when
                // either key changes. The handler passes the transformation itself to onFormat,
                // which applies it to the field value.
                formattingActions.forEach { (label, icon, action) ->
                    IconButton(
                        onClick = remember(onFormat, action) {
                            {
                                onFormat(action)
                            }
                        },
                        modifier = Modifier.size(40.dp),
                    ) {
                        formattingIconContent(icon, label)
                    }
                }
            }
        }
    }
}

// A round microphone button that opens a speech-model menu on secondary click
// and long press, and loads the model list while the menu is open.
@Composable
private fun MicButton(controller: ChatController, onMic: () -> Unit, size: Dp = 48.dp) {
    val menu = remember { mutableStateOf(false) }
    val models = remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on the menu flag, so the list reloads on every opening, and a load still running when
    // the menu closes is cancelled. Closing does not clear the list, so a reopened menu shows the
    // previous entries until the reload finishes.
    LaunchedEffect(menu.value) {
        if (menu.value) models.value = controller.loadSttModels()
    }
    // Read here because a composition local cannot be read inside the non-composable long-click
    // lambda.
    val haptic = LocalHapticFeedback.current
    Box {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
        .onSecondaryClick { menu.value = true }
                .combinedClickable(
                    onClickLabel = "Диктовка",
                    onClick = onMic,
                    onLongClickLabel = "Выбрать модель распознавания",
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        menu.value = true
                    }
                ),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Outlined.Mic, contentDescription = "Диктовка") }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            models.value.forEach { name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { controller.listSttModel = name; menu.value = false }
                )
            }
            // Always listed, so the menu has an entry even when no models load.
            DropdownMenuItem(
                text = { Text("Системное по умолчанию") },
                onClick = { controller.listSttModel = null; menu.value = false }
            )
        }
    }
}

@Composable
fun SendButton(
    enabled: Boolean,
    busy: Boolean,
    onLongClick: (() -> Unit)?,
    label: String? = "Отправить",
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val bg = if (enabled) cs.primary else cs.surfaceContainerHighest
    val fg = if (enabled) cs.onPrimary else cs.onSurfaceVariant
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(bg)
            .then(
                // На desktop правый клик по enabled circle открывает меню быстрой отправки.
                if (enabled && onLongClick != null) {
                    // Right click is attached only when the button is enabled and a long-click
                    // handler exists, so it never opens the menu on a disabled button.
                    Modifier.onSecondaryClick(onLongClick)
                } else {
                    Modifier
                },
            )
            .combinedClickable(
                enabled = enabled,
                onClickLabel = "Отправить",
                onLongClickLabel = if (onLongClick != null) "Другие способы отправки" else null,
                onLongClick = onLongClick,
                onClick = onClick.withTap(),
            )
            .semantics {
                // A null label sets no content description, so the button then carries only the
                // click labels for accessibility.
                label?.let { contentDescription = it }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Busy only swaps the arrow for a spinner. Clicks still depend on enabled alone.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = fg,
            )
        } else {
            // The icon has no description of its own, so the circle's label is not announced
            // twice.
            Icon(
                imageVector = Icons.Outlined.ArrowUpward,
                contentDescription = null,
                tint = fg,
            )
        }
    }
}

/**
 * Drag handle above the input field: a thin bar that can be dragged vertically to resize
 * the field and clicked to expand or collapse it.
 */
@Composable
fun ComposerHandle(
    expanded: Boolean,
    onToggle: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: (Float) -> Unit
) {
    val desktop = true
    // The 12dp box is the touch target for the 3dp bar. Drag deltas go to onDrag as they arrive,
    // and the release velocity goes to onDragEnd. Clicks show no ripple, and the click label
    // follows expanded, so accessibility services announce the action a tap will perform.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(12.dp)
            .draggable(
                state = rememberDraggableState { onDrag(it) },
                orientation = Orientation.Vertical,
                onDragStopped = { velocity -> onDragEnd(velocity) }
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = if (expanded) "Свернуть поле ввода" else "Развернуть поле ввода на весь экран",
                onClick = onToggle
            )
            .then(verticalResizeCursor())
            .semantics { },
        contentAlignment = Alignment.Center
    ) {
        // A 2dp corner radius exceeds half the 3dp height, so both ends are fully rounded.
        Box(
            Modifier
                .size(32.dp, 3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.outlineVariant)
        )
    }
}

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

/** Speech status row with a stop button; shown only while the speaker is busy. */
@Composable
private fun ComposerSpeech(controller: ChatController, speaking: Speaker.State) {
    // Any state other than Busy returns before the Row, so the composable emits nothing while the
    // speaker is not busy.
    val busy = speaking as? Speaker.State.Busy ?: return
    Row(
        Modifier.fillMaxWidth().padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description keeps the icon out of accessibility output; the label
        // beside it carries the meaning.
        Icon(Icons.AutoMirrored.Outlined.VolumeUp, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        // busy.speaking picks the label: true means audio is playing, false means it is still
        // being prepared. The weight(1f) lets the label take the leftover width, which pushes the
        // stop button to the row's end.
        AppText(
            if (busy.speaking) "Озвучиваю ответ" else "Компьютер готовит озвучку…",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // A bound reference builds a new function object each time it is evaluated. Remembering it
        // keyed on controller keeps one callback across recompositions and replaces it only when
        // controller changes.
        TextButton(remember(controller) { controller::stopSpeaking }) { Text("Остановить") }
    }
}

private fun readShownRef(shown: MutableState<ReplyRef?>): ReplyRef? = shown.value

private fun writeShownRef(shown: MutableState<ReplyRef?>, ref: ReplyRef?) {
    shown.value = ref
}

private fun readAttachMenu(attachMenu: MutableState<Boolean>): Boolean = attachMenu.value

private fun writeAttachMenu(attachMenu: MutableState<Boolean>, z: Boolean) {
    attachMenu.value = z
}

/**
 * This returns the Dp's plain number, not pixels; for example, 56.dp gives 56f.
 */
private fun readMicSize(micSize: State<Dp>): Float = micSize.value.value

/**
 * The state is read at call time, so callers always get the newest drag handler.
 */
private fun readDrag(drag: State<(Float) -> Unit>): (Float) -> Unit = drag.value

private fun readRelease(release: State<(Float) -> Unit>): (Float) -> Unit = release.value

private fun readText(text: State<TextFieldValue>): TextFieldValue = text.value

private fun readReply(reply: State<ReplyRef?>): ReplyRef? = reply.value

private fun readAttachments(attachments: State<List<AttachmentDraft>>): List<AttachmentDraft> = attachments.value

private fun readDictation(dictation: State<Dictation?>): Dictation? = dictation.value

private fun readExplicit(explicit: State<Delivery?>): Delivery? = explicit.value

private fun readStarting(starting: State<String>): String = starting.value

private fun readSuggestions(suggestions: State<List<ChatController.Suggestion>>): List<ChatController.Suggestion> = suggestions.value

internal fun buzz(haptics: Haptics) {
    haptics.tap()
}

private fun readDeliveryMenu(deliveryMenu: MutableState<Boolean>): Boolean = deliveryMenu.value

private fun writeDeliveryMenu(deliveryMenu: MutableState<Boolean>, z: Boolean) {
    deliveryMenu.value = z
}

private fun readSendMenu(sendMenu: MutableState<Boolean>): Boolean = sendMenu.value

private fun writeSendMenu(sendMenu: MutableState<Boolean>, z: Boolean) {
    sendMenu.value = z
}

private fun readScheduleOpen(scheduleOpen: MutableState<Boolean>): Boolean = scheduleOpen.value

private fun writeScheduleOpen(scheduleOpen: MutableState<Boolean>, z: Boolean) {
    scheduleOpen.value = z
}

/**
 * One pending attachment in the composer: preview or type icon, name, size and a remove button.
 */
@Composable
private fun AttachmentRow(
    a: AttachmentDraft,
    controller: ChatController
) {
    Row(
        modifier = Modifier.padding(start = 10.dp, top = 2.dp, end = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (a.isImage) {
            // Images get a 36dp thumbnail, with a photo icon as LocalThumb's fallback.
            LocalThumb(
                file = a.file,
                sizeDp = 36.dp,
                fallback = { Icon(Icons.Outlined.Photo, null, Modifier.size(18.dp)) }
            )
        } else {
            // Non-images pick the video icon when MediaRefs.isVideo accepts the name or MIME type,
            // else a generic file icon.
            Icon(
                if (MediaRefs.isVideo(a.name, a.mimeType)) Icons.Outlined.Movie
                else Icons.AutoMirrored.Outlined.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        Spacer(Modifier.width(6.dp))
        // Fixed width keeps long names from pushing the remove button out of the row; with
        // maxLines = 1 they ellipsize instead.
        Column(modifier = Modifier.width(120.dp)) {
            AppText(a.name, style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            AppText(
                formatBytes(a.sizeBytes),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Removal goes by attachment id, not position, and the 36dp button matches the thumbnail
        // height.
        IconButton(
            onClick = { controller.removeAttachment(a.id) },
            modifier = Modifier.size(36.dp)
        ) {
            Icon(Icons.Outlined.Close, null, Modifier.size(16.dp))
        }
    }
}

// Cross-fade used when the composer's animated content changes.
private fun <S> AnimatedContentTransitionScope<S>.composerTransition(): ContentTransform =
    fadeIn() togetherWith fadeOut()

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

@Composable
private fun AttachMenuItems(
    attachActions: List<MessageAction>,
    attachMenu: MutableState<Boolean>,
) {
    // Each onClick lambda is remembered per action, so the menu item gets the same instance across
    // recompositions and a new one only when the action changes.
    attachActions.forEach { a ->
        val onClick = remember(a) {
            { attachMenuClick(a, attachMenu) }
        }
        DropdownMenuItem(
            text = { attachMenuLabel(a) },
            onClick = onClick,
            leadingIcon = { attachMenuIcon(a) },
        )
    }
}

// Accessibility description of the delivery mode selector.
private fun SemanticsPropertyReceiver.deliveryDescription(delivery: Delivery) {
    contentDescription = "Режим отправки: ${deliveryShortLabel(delivery)}"
}

@Composable
private fun DeliveryMenuItems(
    controller: ChatController,
    deliveryMenu: MutableState<Boolean>,
) {
    // This list fixes the order in which the menu shows the delivery modes.
    val options = listOf(Delivery.Steer, Delivery.Interrupt, Delivery.Queue)
    // The click lambda is keyed on both controller and mode, so a new controller is never called
    // through an old lambda.
    options.forEach { delivery ->
        val onClick = remember(controller, delivery) {
            {
                // Choosing a mode also closes the menu.
                controller.setExplicitDelivery(delivery)
                deliveryMenu.value = false
            }
        }
        // The fixed 260dp column makes long hints wrap inside the menu. The icon has no
        // description because the label already names the mode.
        DropdownMenuItem(
            text = {
                Column(Modifier.width(260.dp)) {
                    AppText(deliveryLabel(delivery), style = MaterialTheme.typography.bodyLarge)
                    AppText(
                        text = deliveryHint(delivery),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            onClick = onClick,
            leadingIcon = {
                Icon(
                    imageVector = deliveryIcon(delivery),
                    contentDescription = null,
                )
            },
        )
    }
}

// Accessibility description of the pending queue counter.
private fun SemanticsPropertyReceiver.queueCountDescription(pendingCount: Int) {
    contentDescription = "В очереди: $pendingCount"
}

@Composable
private fun QueueCountText(pendingCount: Int) {
    // One line without wrapping keeps the counter from growing taller.
    AppText(
        text = queueCount(pendingCount),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun PendingQueueRow(pendingCount: Int) {
    Row(
        Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description makes screen readers skip the icon.
        Icon(Icons.Outlined.Queue, null, Modifier.size(15.dp), MaterialTheme.colorScheme.onPrimaryContainer)
        Spacer(Modifier.width(3.dp))
        // Only fontScale is clamped and the pixel density is kept, so a system scale of 2.0
        // becomes 1.3 while 0.85 passes unchanged.
        val density = LocalDensity.current
        // Font scale is capped so the badge keeps its size with large system fonts.
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, fontScale = density.fontScale.coerceAtMost(1.3f))
        ) {
            PendingQueueCount(pendingCount)
        }
    }
}

private fun stopAgentAndBuzz(controller: ChatController, haptics: Haptics) {
    // Haptic feedback is given before the controller is asked to stop.
    buzz(haptics)
    controller.stopAgent()
}

private fun micPressedAndBuzz(controller: ChatController, onMic: () -> Unit, haptics: Haptics) {
    buzz(haptics)
    controller.onMicPressed(onMic)
}

@Composable
private fun ScheduleLaterContent(controller: ChatController) {
    Column {
        AppText(
            "Отправить позже…",
        )
        // The label always shows. This hint is added only while scheduling is unavailable.
        if (!controller.canSchedule()) {
            AppText(
                "Сначала начните чат",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@androidx.compose.runtime.Composable
private fun usageResetLabel(at: Long) {
    Column {
        AppText("\u041f\u043e\u0441\u043b\u0435 \u0441\u0431\u0440\u043e\u0441\u0430 \u043b\u0438\u043c\u0438\u0442\u0430")
        // The label stands alone on its own line, so only its first character is uppercased.
        AppText(
            MessageTime.scheduleLabel(at).replaceFirstChar { it.uppercase() },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

private fun sendAtAndClose(
    controller: ChatController,
    at: Long,
    onExpandedChange: (Boolean) -> Unit,
    sendMenu: MutableState<Boolean>,
    haptics: Haptics,
) {
    // The menu closes before the send, and the composer collapses only after the send has been
    // handed to the controller.
    setSendMenu(sendMenu, false)
    buzz(haptics)
    controller.send(sendAt = at, enqueue = true)
    onExpandedChange(false)
}

@androidx.compose.runtime.Composable
private fun ColumnScope.sendMenuItems(
    controller: ChatController,
    usageResetAt: Long?,
    onExpandedChange: (Boolean) -> Unit,
    haptics: Haptics,
    sendMenu: MutableState<Boolean>,
    scheduleOpen: MutableState<Boolean>,
) {
    val enabled = controller.canSchedule()
    DropdownMenuItem(
        text = { sendMenuItemContent(controller) },
        onClick = remember {
            {
                setSendMenu(sendMenu, false)
                setScheduleOpen(scheduleOpen, true)
            }
        },
        leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
        enabled = enabled,
    )
    // The item appears only when a reset time is known.
    if (usageResetAt != null) {
        // Send 30 seconds after the usage limit resets.
        val resetAt = usageResetAt + 30_000L
        DropdownMenuItem(
            text = { usageResetLabel(resetAt) },
            onClick = remember(haptics, controller, resetAt, onExpandedChange) {
                {
                    sendAtAndClose(controller, resetAt, onExpandedChange, sendMenu, haptics)
                }
            },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) },
            enabled = controller.canSchedule(),
        )
    }
}

// Animated send controls: the send button, whose long press opens a menu of further send options.
@Composable
private fun AnimatedVisibilityScope.sendControls(
    canSend: Boolean,
    haptic: HapticFeedback,
    onExpandedChange: (Boolean) -> Unit,
    controller: ChatController,
    starting: State<String?>,
    sendMenu: MutableState<Boolean>,
    usageResetAt: Long?,
    haptics: Haptics,
    scheduleOpen: MutableState<Boolean>
) {
    Box(
        modifier = (Modifier.padding(top = 2.dp)),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        // The button shows as busy while starting holds a value and goes back to normal once
        // it is null.
        SendButton(
            enabled = canSend,
            busy = starting.value != null,
            onLongClick = remember(haptic) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Long press gives haptic feedback and opens the send menu instead of
                    // sending. Remembered on haptic only, so the lambda is rebuilt only when
                    // haptic changes.
                    sendMenu.value = true
                }
            },
            onClick = remember(controller, onExpandedChange) {
                {
                    // Sends first, then asks the parent to collapse the composer.
                    controller.send()
                    onExpandedChange(false)
                }
            }
        )
        DropdownMenu(
            sendMenu.value,
            remember {
                {
                    // Remembered with no keys, so one dismiss lambda is created and reused on
                    // every recomposition.
                    sendMenu.value = false
                }
            }
        ) {
            dropdownMenuItems(controller, usageResetAt, onExpandedChange, haptics, sendMenu, scheduleOpen)
        }
    }
}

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
            MessageReplyBubble(
                reply = rt,
                senderName = controller.settings.replyQuoteSenderName(rt),
                body = rt.text,
                interactive = true,
                outgoing = false,
                onReplyClick = { onOpenReply(rt) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                trailing = {
                    // Cancels the reply.
                    IconButton(onClick = { controller.clearReply(); haptics.tick() }) {
                        Icon(Icons.Filled.Close, contentDescription = "Убрать ответ")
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
                            Icon(Icons.Filled.Close, contentDescription = "Убрать ${att.name}", modifier = Modifier.size(16.dp))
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

// Composer layout: optional header, suggestion strip, composer card, starting status row and dictation status.
@Composable
private fun ComposerBody(
  modifier: Modifier,
  above: @Composable (() -> Unit)?,
  onHandleDrag: (Float) -> Unit,
  onHandleRelease: (Float) -> Unit,
  controller: ChatController,
  expanded: Boolean,
  suggestions: State<List<ChatController.Suggestion>>,
  emoji: EmojiKeyboardState,
  fieldFocus: FocusRequester,
  onExpandedChange: (Boolean) -> Unit,
  haptics: Haptics,
  reply: State<ChatController.Reply?>,
  onOpenReply: (ChatController.Reply) -> Unit,
  attachments: State<List<ChatController.Attachment>>,
  dictation: State<Dictation>,
  speaking: Speaker.State,
  text: State<TextFieldValue>,
  starting: State<String?>,
  toolbar: FormattingToolbar,
  busy: Boolean,
  delivery: Delivery,
  holdUntil: Long?,
  markdown: MarkdownVisualTransformation,
  onPickReply: (ChatController.Reply) -> Unit,
  enterToSend: Boolean,
  onPasteFiles: () -> Unit,
  requestInputFocus: Boolean,
  pendingCount: Int,
  onOpenQueue: () -> Unit,
  attachActions: List<Any>,
  onAttach: () -> Unit,
  deliveryMenu: MutableState<Boolean>,
  onMic: () -> Unit,
  haptic: HapticFeedback,
  sendMenu: MutableState<Boolean>,
  usageResetAt: Long?,
  scheduleOpen: MutableState<Boolean>,
) {
  Column(
    modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 8.dp),
  ) {
    // The optional header is placed first, above the suggestions and the card.
    if (above != null) above()
    // The strip animates out when the list is empty, so no blank row is left behind.
    AnimatedVisibility(visible = readSuggestions(suggestions).isNotEmpty()) {
      SuggestionStrip(suggestions, controller)
    }
    // The swipe handler is remembered per controller, so it reads these holders at call time and
    // always reaches the latest drag and release callbacks without being rebuilt.
    val drag = rememberUpdatedState(onHandleDrag)
    val release = rememberUpdatedState(onHandleRelease)
    val swipe = remember(controller) {
      // The selection check runs at each call rather than once here, so it sees the current text
      // and not the value from when the handler was created.
      ComposerSwipe(
        { controller.text.value.selection.collapsed },
        { forwardDrag(drag, it) },
        { forwardRelease(release, it) },
      )
    }
    // Only an expanded card takes weight 1 and fills the height left in the column. Otherwise it
    // keeps its own height.
    ComposerCard(
      expanded,
      if (expanded) Modifier.weight(1f) else Modifier,
      swipe,
    ) {
      ComposerCardContent(emoji, controller, fieldFocus, expanded, onExpandedChange, haptics, onHandleDrag, onHandleRelease, reply, onOpenReply, attachments, dictation, speaking, text, starting, toolbar, busy, delivery, holdUntil, markdown, onPickReply, enterToSend, onPasteFiles, requestInputFocus, pendingCount, onOpenQueue, attachActions, onAttach, deliveryMenu, onMic, haptic, sendMenu, usageResetAt, scheduleOpen)
    }
    // The status row exists only while the starting text is non-null. Null removes the spinner and
    // the label together.
    val s = readStarting(starting)
    if (s != null) {
      Row(
        modifier = Modifier.padding(start = 12.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp)
        Spacer(Modifier.width(8.dp))
        AppText(
          s,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.labelMedium,
        )
      }
    }
    DictationStatus(controller.dictator, readDictation(dictation))
  }
}

// Drag callback of the composer handle; forwards each drag delta to onDrag.
private fun composerHandleDragDelta(onDrag: (Float) -> Unit): (Float) -> Unit = { onDrag(it) }

// Accessibility description of the composer's drag handle.
private fun SemanticsPropertyReceiver.composerHandleSemantics() {
    // Screen readers announce this text, since the drag handle has no visible label of its own.
    contentDescription = "Ручка поля ввода"
}

// Text edits behind the formatting toolbar, in toolbar order.
private val formattingActionEdits: List<(TextFieldValue) -> TextFieldValue> = listOf(
    { v -> MarkdownInput.toggle(v, MdFormat.Bold) },
    { v -> MarkdownInput.toggle(v, MdFormat.Italic) },
    { v -> MarkdownInput.toggle(v, MdFormat.Strike) },
    { v -> MarkdownInput.toggle(v, MdFormat.Code) },
    { v -> MarkdownInput.toggleLinePrefix(v, "# ") },
    { v -> MarkdownInput.toggleLinePrefix(v, "> ") },
    { v -> MarkdownInput.insertTable(v) },
)

// Text edits behind the keyboard formatting shortcuts.
private val formattingShortcutEdits: List<(TextFieldValue) -> TextFieldValue> = listOf(
    { v -> MarkdownInput.toggle(v, MdFormat.Bold) },
    { v -> MarkdownInput.toggle(v, MdFormat.Italic) },
    { v -> MarkdownInput.toggle(v, MdFormat.Strike) },
    { v -> MarkdownInput.toggle(v, MdFormat.Code) },
)

// Text button content of the formatting bubble.
@Composable
private fun RowScope.FormattingBubbleLabel(label: String) {
    // The visible text is also what accessibility services read, so no separate description is
    // set.
    AppText(label)
}

// Icon button content of the formatting bubble.
@Composable
private fun FormattingBubbleIcon(icon: ImageVector, label: String) {
    // The label doubles as the spoken name because an icon-only button has no visible text. The
    // fixed 20 dp overrides each vector's own size so icons stay uniform.
    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp))
}

// Rounded, elevated surface that wraps the formatting bubble's content.
@Composable
private fun FormattingBubbleSurface(
    formatting: Boolean,
    menu: FormattingToolbar.Menu,
    onFormat: (FormattingToolbar.Menu) -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Surface clips the content to this shape and casts its shadow along it, so corners and shadow
    // share the 16dp rounding.
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
        tonalElevation = 2.dp,
        shadowElevation = 6.dp,
    ) {
        // Arguments pass through unchanged; this wrapper adds only shape, color and elevation.
        FormattingBubbleContent(
            formatting = formatting,
            menu = menu,
            onFormat = onFormat,
        )
    }
}
