/*
 * Builds the chat message composer: a rounded card holding the text field, reply preview,
 * attachment chips, dictation and speech rows, and the emoji, attach, delivery-mode, queue, stop,
 * microphone and send controls, all driven by a ChatController. Composer collects the controller's
 * flows into State objects and passes them down the chain ComposerBody → ComposerCard →
 * ComposerCardContent → composerSendRow → ComposerField → ComposerTextArea. Text edits from
 * typing, emoji, formatting buttons and shortcuts are applied to controller.text.value and written
 * back with controller.setText, so the controller's text flow is what every reader sees. The open
 * flags of the delivery menu, send menu and schedule dialog are MutableState values remembered in
 * Composer and handed down, so a menu item deep in the tree can open the dialog that Composer
 * draws. Key presses in the field go first to the composer's own handler (file paste, Enter to
 * send) and only then to the formatting shortcuts.
 */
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
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import com.zenmerex.app.ui.AppBasicTextField

/**
 * Each triple is a label, an icon and a text edit; formattingBubbleContent draws one icon button
 * per entry in list order, and FormattingBubbleIcon uses the label as the button's content
 * description.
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

/**
 * Shared size for the buttons in the composer's lower row (emoji toggle, attach, stop), the height
 * of the delivery selector, and the microphone size while the send button is hidden; it matches
 * the 44.dp SendButton.
 */
private val RowButton = 44.dp

/**
 * Inline styles go through MarkdownInput.toggle with an MdFormat, while heading and quote use
 * toggleLinePrefix with a prefix that includes its trailing space, and the table item inserts a
 * table instead of toggling.
 */
private fun boldToken(v: TextFieldValue) = MarkdownInput.toggle(v, MdFormat.Bold)
private fun italicToken(v: TextFieldValue) = MarkdownInput.toggle(v, MdFormat.Italic)
private fun strikeToken(v: TextFieldValue) = MarkdownInput.toggle(v, MdFormat.Strike)
private fun codeToken(v: TextFieldValue) = MarkdownInput.toggle(v, MdFormat.Code)
private fun headingToken(v: TextFieldValue) = MarkdownInput.toggleLinePrefix(v, "# ")
private fun quoteToken(v: TextFieldValue) = MarkdownInput.toggleLinePrefix(v, "> ")
private fun tableToken(v: TextFieldValue) = MarkdownInput.insertTable(v)
/**
 * Same value as the font-scale cap that PendingQueueRow applies to the queue badge.
 */
private const val QueueFontScale = 1.3f

/**
 * Long label shown as the title of each option in DeliveryMenuItems.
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
 * Short label used in the field placeholder while busy (followed by an ellipsis) and in the
 * delivery selector's accessibility description.
 */
internal fun deliveryShortLabel(d: Delivery): String = when (d) {
    Delivery.Send -> "Отправить"
    Delivery.Steer -> "Дополнить"
    Delivery.Interrupt -> "Перебить"
    Delivery.Queue -> "В очередь"
}

/**
 * Send and Steer share the bolt icon, so the selector looks the same in both modes; only Interrupt
 * and Queue have icons of their own.
 */
internal fun deliveryIcon(d: Delivery): ImageVector = when (d) {
    Delivery.Send, Delivery.Steer -> Icons.Outlined.Bolt
    Delivery.Interrupt -> Icons.Outlined.SwapHoriz
    Delivery.Queue -> Icons.AutoMirrored.Outlined.PlaylistAdd
}

/**
 * Shown under the title of each option in DeliveryMenuItems. Send has no hint, and that menu never
 * lists Send.
 */
internal fun deliveryHint(d: Delivery): String = when (d) {
    Delivery.Send -> ""
    Delivery.Steer ->
        "Указание уйдёт в текущий ход; если агент не может принять его сейчас — " +
            "встанет в очередь"
    Delivery.Interrupt -> "Текущий ход будет прерван, затем агент получит это сообщение"
    Delivery.Queue -> "Сообщение подождёт окончания хода; до доставки его можно изменить"
}

/**
 * Entry point of the composer. It collects the controller's state, picks the delivery mode, holds
 * the menu and dialog flags, and wraps ComposerBody in KeyboardImages. Null drag, release and
 * expand callbacks are swapped for no-op lambdas before they go down, so nothing below has to
 * null-check them.
 */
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
    above: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Host-owned field focus; null keeps a composer-local requester. */
    inputFocus: FocusRequester? = null,
    /** Asks for focus on the input field. */
    requestInputFocus: Boolean = false,
) {
    // These stay as State objects and are read by the children rather than here, so the read
    // happens where the value is used.
    val text = controller.text.collectAsState()
    val reply = controller.replyTo.collectAsState()
    // A host-provided requester wins; otherwise one is remembered for the life of this composable,
    // so the field and the focus effect below share the same instance.
    val focusToken = inputFocus ?: remember { FocusRequester() }
    // Keyed on the controller, so a new controller restarts the collection. Each focusField
    // emission asks for focus; runCatching stops a request made before the field is attached from
    // throwing and ending the collection.
    LaunchedEffect(controller) {
        controller.focusField.collect { runCatching { focusToken.requestFocus() } }
    }
    val attachments = controller.attachments.collectAsState()
    val dictation = controller.dictation.collectAsState()
    // speakerState is optional; when it is absent, speaking is null and ComposerSpeech draws
    // nothing.
    val speaking: Speaker.State? = controller.speakerState?.collectAsState()?.value
    // Unwrapped with by, unlike its neighbours, because Composer reads it right away to pick the
    // delivery mode. Example: explicit null and busy false give Send, while an explicit Queue wins
    // even when the chat is idle.
    val explicit by controller.explicitDelivery.collectAsState()
    val starting = controller.starting.collectAsState()
    val suggestions = controller.suggestions.collectAsState()
    val haptic = LocalHapticFeedback.current
    val haptics = rememberHaptics()

    // Explicit choice wins; otherwise a busy chat uses the controller's effective delivery.
    val delivery = explicit ?: if (busy) controller.effectiveDelivery() else Delivery.Send
    // Three flags shared down the tree: the delivery selector sets deliveryMenu, a long press or
    // secondary click on the send button sets sendMenu, and the send menu's "later" item sets
    // showSchedule, which is held here because the dialog is drawn here.
    val deliveryMenu = remember { mutableStateOf(false) }
    val sendMenu = remember { mutableStateOf(false) }
    val showSchedule = remember { mutableStateOf(false) }

    // While the flag is set, the dialog is composed. Scheduling passes a blank schedule string as
    // null, then closes the dialog and collapses an expanded composer; dismissing only clears the
    // flag.
    if (showSchedule.value) {
        ScheduleDialog(
            sendLabel = "Отправить позже",
            scheduleLabel = "Запланировать",
            null,
            onSchedule = { at, sched ->
                controller.scheduleSend(at, sched.ifBlank { null })
                showSchedule.value = false
                onExpandedChange?.invoke(false)
            },
            onDismiss = { showSchedule.value = false },
        )
    }

    // Markdown formatting: source text stays markup, only displayed emphasised.
    val formatToolbar = remember { FormattingToolbar() }
    // Markup characters are tinted with onSurfaceVariant at 55% alpha, and quotes with the primary
    // colour.
    val mdMarker = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    val mdQuote = MaterialTheme.colorScheme.primary
    // Keyed on both colours, so the transformation is rebuilt only when the theme colours change,
    // not on every keystroke.
    val markdown = remember(mdMarker, mdQuote) {
        MarkdownVisualTransformation(mdMarker, mdQuote)
    }

    // The callback is remembered per controller and passes each received list of AttachmentSource
    // values to controller.addSources.
    KeyboardImages(remember(controller) { { sources: List<AttachmentSource> -> controller.addSources(sources) } }) {
        // Every argument is positional, and several neighbours share a type (onHandleDrag and
        // onHandleRelease, the three MutableState<Boolean> flags), so reordering parameters in
        // either signature would silently swap them without a compile error.
        ComposerBody(
            modifier, above, onHandleDrag ?: {}, onHandleRelease ?: {}, controller, expanded, suggestions, emoji,
            focusToken, onExpandedChange ?: {}, haptics, reply, onOpenReply, attachments, dictation, speaking, text,
            starting, formatToolbar, busy, delivery, holdUntil, markdown, onPickReply, enterToSend, onPasteFiles,
            requestInputFocus, pendingCount, onOpenQueue, attachActions, onAttach, deliveryMenu, onMic, haptic,
            sendMenu, usageResetAt, showSchedule,
        )
    }
}

/**
 * Draws one full-width, tappable row per suggestion, and a tap hands that suggestion to
 * controller.applySuggestion. The label and the optional detail are each kept to one ellipsized
 * line, and the detail follows the label after an 8.dp gap.
 */
@Composable
private fun SuggestionBar(
    suggestions: List<ChatController.Suggestion>,
    controller: ChatController,
) {
    // With an empty list only the padded, empty column is composed; ComposerBody shows this bar
    // only while the list is non-empty.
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

/**
 * Runs inside ComposerBody's AnimatedVisibility and reads the suggestions State at draw time, so
 * the surface shows the current list for as long as it is visible.
 */
@Composable
private fun AnimatedVisibilityScope.ComposerSuggestions(
    suggestions: State<List<ChatController.Suggestion>>,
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
        SuggestionBar(readSuggestions(suggestions), controller)
    }
}

/**
 * Reads the callback held by rememberUpdatedState when it is called, so the ComposerSwipe
 * remembered per controller always reaches the latest onHandleDrag instead of the one captured
 * when it was built.
 */
private fun dragBy(
    drag: State<(Float) -> Unit>,
    delta: Float,
) {
    readDrag(drag)(delta)
}

/**
 * Same as dragBy for the release callback, which receives the fling velocity.
 */
private fun releaseWith(
    release: State<(Float) -> Unit>,
    velocity: Float,
) {
    readRelease(release)(velocity)
}

/**
 * The emoji is inserted into the controller's current text value at call time, not a snapshot from
 * composition, and then the field is focused again; a failed focus request is swallowed by
 * runCatching.
 */
private fun insertEmoji(
    controller: ChatController,
    composerCard: ColumnScope,
    fieldFocus: FocusRequester,
    e: String,
) {
    controller.setText(EmojiEditing.insert(controller.text.value, e))
    composerCard.runCatching { fieldFocus.requestFocus() }
}

/**
 * A haptic tap comes first, then the expanded flag is flipped.
 */
private fun toggleExpanded(
    onExpandedChange: (Boolean) -> Unit,
    expanded: Boolean,
    haptics: Haptics,
) {
    buzz(haptics)
    onExpandedChange(!expanded)
}

/**
 * Shows the reply bar for the current reply, falling back to the last non-null reply so the bar
 * keeps its content while the enclosing AnimatedVisibility plays its exit. Example: reply A is
 * set, so shown holds A; cancelling sets the reply to null, yet shown still holds A until the bar
 * has animated out.
 */
@Composable
private fun AnimatedVisibilityScope.ReplyPreview(
    replyState: State<ReplyRef?>,
    haptics: Haptics,
    controller: ChatController,
    onOpenReply: ((ReplyRef) -> Unit)?,
) {
    // Keep the last reply through the exit frames so the bar doesn't flash empty.
    val shown = remember { mutableStateOf(readReply(replyState)) }
    // Only a non-null reply overwrites the cache, and a newer reply replaces an older one. With no
    // reply ever set, the early return leaves nothing composed.
    val now = readReply(replyState)
    if (now != null) writeShownRef(shown, now)
    val reply = readShownRef(shown) ?: return
    // Remembered per haptics and controller. It taps, then calls cancelReply, which clears the
    // reply flow and starts the exit animation.
    val onCancel =
        remember(haptics, controller) {
            { buzz(haptics); controller.cancelReply() }
        }
    // No open action when the caller gives no handler.
    val onOpen =
        if (onOpenReply == null) null else remember(onOpenReply, reply) { { onOpenReply(reply) } }
    // The bar receives the cached reply, so its cancel and open handlers act on the reply being
    // shown, even during the exit frames.
    ReplyBar(
        ref = reply,
        onCancel = onCancel,
        onClick = onOpen,
    )
}

/**
 * The description includes the file name, so a screen reader can tell apart the remove buttons of
 * several attachments.
 */
@Composable
internal fun AttachmentRemoveIcon(attachment: AttachmentDraft) {
    Icon(Icons.Outlined.Close, contentDescription = "Убрать ${attachment.name}", modifier = Modifier.size(16.dp))
}

/**
 * Sets the node's accessibility description to the given label.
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
    // The header is always shown; the notes and model rows that follow depend on the server and on
    // the loaded list.
    AppText(
        "Модель распознавания",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
    // The two notes exclude each other: no STT server takes precedence, "loading" shows only with
    // a server and an empty list, and once models are loaded neither note appears.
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
    // Read once per composition and compared with each id to decide which row carries the check
    // mark.
    val current = controller.sttModel()
    models.value.forEach { id ->
        DropdownMenuItem(
            text = {
                Column {
                    AppText(SttModels.title(id), style = MaterialTheme.typography.bodyMedium)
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

/**
 * The first row holds the clipboard actions that the toolbar menu offers; formattingItem drops any
 * that are null, so an empty selection can show fewer buttons. The second row, present only when
 * formatting is true, holds one icon per formattingActions entry, and a tap passes that entry's
 * edit to onFormat, which applies it to the text.
 */
@Composable
private fun formattingBubbleContent(
    formatting: Boolean,
    menu: FormattingToolbar.Menu,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
) {
    Column(Modifier.padding(horizontal = 4.dp, vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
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
                    FormattingBubbleLabel(label)
                }
            }
        }

        // When formatting is off, the bubble is a plain clipboard menu.
        if (formatting) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                formattingActions.forEach { (label, icon, action) ->
                    IconButton(
                        onClick = remember(onFormat, action) {
                            {
                                // The click lambda is remembered per onFormat and edit pair, so
                                // the buttons keep stable handlers across recompositions.
                                onFormat(action)
                            }
                        },
                        modifier = Modifier.size(40.dp),
                    ) {
                        FormattingBubbleIcon(icon, label)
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
    // Menu visibility and the loaded model names live only in this button.
    val menu = remember { mutableStateOf(false) }
    val models = remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on the menu flag, so the effect restarts on every open and close but loads only when
    // opening. The previously loaded list stays on screen until the new one arrives.
    LaunchedEffect(menu.value) {
        if (menu.value) models.value = controller.loadSttModels()
    }
    val haptic = LocalHapticFeedback.current
    // The outer Box anchors the DropdownMenu to the round button.
    Box {
        // The clip comes before the click modifiers, so the press indication is drawn inside the
        // circle. A plain click dictates, while a secondary click or long press opens the model
        // menu, and the long press also gives haptic feedback.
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
        // One item per loaded name sets controller.listSttModel and closes the menu. The last
        // item, which is listed even when no names are loaded, sets it back to null.
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            models.value.forEach { name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { controller.listSttModel = name; menu.value = false }
                )
            }
            DropdownMenuItem(
                text = { Text("Системное по умолчанию") },
                onClick = { controller.listSttModel = null; menu.value = false }
            )
        }
    }
}

/**
 * Round 44.dp send button. When disabled it uses muted colours and ignores clicks, long presses
 * and secondary clicks; when onLongClick is null there is neither a long-press label nor a
 * secondary-click menu.
 */
@Composable
fun SendButton(
    enabled: Boolean,
    busy: Boolean,
    onLongClick: (() -> Unit)?,
    label: String? = "Отправить",
    onClick: () -> Unit,
) {
    // Enabled uses primary on onPrimary; disabled uses the highest surface container with
    // onSurfaceVariant content.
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
                // A null label leaves the description unset. The arrow icon has no description of
                // its own, so the label is what announces the button.
                label?.let { contentDescription = it }
            },
        contentAlignment = Alignment.Center,
    ) {
        // While busy, a small spinner in the foreground colour replaces the arrow. The callers
        // pass busy while a send is starting, and at that point the button is also disabled.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = fg,
            )
        } else {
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
    // The 12.dp full-width strip is the hit area, and only the centred 32×3.dp bar is visible.
    // Vertical drags report pixel deltas to onDrag, and on release the fling velocity goes to
    // onDragEnd.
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
        // Visible grip bar, drawn in the outline-variant colour.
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
    // Only key-down events with Ctrl held and Alt released qualify; anything else returns null and
    // falls through to normal handling.
    if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed || e.isAltPressed) return null
    // Shift is part of the match. Ctrl+B gives bold, but Ctrl+Shift+B gives null, and plain Ctrl+X
    // returns null so an ordinary cut still works, while Ctrl+Shift+X gives strikethrough. The
    // indices refer to formattingShortcutEdits in its order Bold, Italic, Strike, Code, so
    // reordering that list changes which key does what.
    return when {
        e.key == Key.B && !e.isShiftPressed -> formattingShortcutEdits[0]
        e.key == Key.I && !e.isShiftPressed -> formattingShortcutEdits[1]
        e.key == Key.X && e.isShiftPressed -> formattingShortcutEdits[2]
        e.key == Key.E && !e.isShiftPressed -> formattingShortcutEdits[3]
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
    // Without a menu, nothing is composed and any open popup goes away.
    val menu = toolbar.menu ?: return
    // The 8.dp gap between the selection and the bubble, converted to pixels for the position
    // maths.
    val gap = with(LocalDensity.current) { 8.dp.roundToPx() }
    Popup(
        popupPositionProvider = remember(menu.rect, gap) {
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset {
                    // The bubble is centred on the selection, then clamped to stay inside the
                    // window width; coerceAtLeast(0) keeps the range valid when the bubble is
                    // wider than the window. Example: centre 100, width 300, window 1080 gives
                    // -50, clamped to 0. With width 1200 the upper bound becomes 0, so x is 0.
                    val x = (menu.rect.center.x - popupContentSize.width / 2f).roundToInt()
                        .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                    // Above the selection if that fits, otherwise below it. Example: top 400,
                    // height 120, gap 21 gives 259, which is placed above; top 80 gives -61, so
                    // the bubble goes to bottom + 21 instead.
                    val yAbove = menu.rect.top.roundToInt() - popupContentSize.height - gap
                    val y = if (yAbove >= 0) yAbove else menu.rect.bottom.roundToInt() + gap
                    return IntOffset(x, y)
                }
            }
        },
        onDismissRequest = remember(toolbar) { { toolbar.hide() } },
        properties = PopupProperties(focusable = false),
    ) {
        FormattingBubbleSurface(formatting, menu, onFormat)
    }
}

/** Speech status row with a stop button; shown only while the speaker is busy. */
@Composable
private fun ComposerSpeech(controller: ChatController, speaking: Speaker.State?) {
    // Any state other than Busy, or no state at all, returns early and draws no row.
    val busy = speaking as? Speaker.State.Busy ?: return
    Row(
        Modifier.fillMaxWidth().padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Outlined.VolumeUp, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        // busy.speaking tells actual playback apart from the stage where the audio is still being
        // prepared.
        AppText(
            if (busy.speaking) "Озвучиваю ответ" else "Компьютер готовит озвучку…",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The stopSpeaking reference is remembered per controller, so the button's handler stays
        // the same across recompositions.
        TextButton(remember(controller) { controller::stopSpeaking }) { Text("Остановить") }
    }
}

/**
 * These accessors only get or set a value. A read made through them during composition is still a
 * snapshot read, so the caller recomposes when the value changes.
 */
private fun readShownRef(shown: MutableState<ReplyRef?>): ReplyRef? = shown.value

private fun writeShownRef(shown: MutableState<ReplyRef?>, ref: ReplyRef?) {
    shown.value = ref
}

private fun readAttachMenu(attachMenu: MutableState<Boolean>): Boolean = attachMenu.value

private fun writeAttachMenu(attachMenu: MutableState<Boolean>, z: Boolean) {
    attachMenu.value = z
}

/**
 * Returns the raw dp number, not a pixel count.
 */
private fun readMicSize(micSize: State<Dp>): Float = micSize.value.value

private fun readDrag(drag: State<(Float) -> Unit>): (Float) -> Unit = drag.value

private fun readRelease(release: State<(Float) -> Unit>): (Float) -> Unit = release.value

private fun readText(text: State<TextFieldValue>): TextFieldValue = text.value

private fun readReply(reply: State<ReplyRef?>): ReplyRef? = reply.value

private fun readAttachments(attachments: State<List<AttachmentDraft>>): List<AttachmentDraft> = attachments.value

private fun readDictation(dictation: State<Dictation>): Dictation = dictation.value

private fun readExplicit(explicit: State<Delivery?>): Delivery? = explicit.value

private fun readStarting(starting: State<String?>): String? = starting.value

private fun readSuggestions(suggestions: State<List<ChatController.Suggestion>>): List<ChatController.Suggestion> = suggestions.value

/**
 * One haptic tap. The send, stop, mic and reply-cancel paths all go through this helper.
 */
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
 * An image shows a 36.dp local thumbnail, with a photo icon as fallback. Other files show a movie
 * icon when MediaRefs.isVideo matches the name or MIME type, and a generic file icon otherwise.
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
            LocalThumb(
                file = a.file,
                size = 36.dp,
                fallback = { Icon(Icons.Outlined.Photo, null, Modifier.size(18.dp)) }
            )
        } else {
            Icon(
                if (MediaRefs.isVideo(a.name, a.mimeType)) Icons.Outlined.Movie
                else Icons.AutoMirrored.Outlined.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        Spacer(Modifier.width(6.dp))
        // The fixed 120.dp width makes long names end in an ellipsis instead of stretching the
        // row; the size under the name comes from formatBytes.
        Column(modifier = Modifier.width(120.dp)) {
            AppText(a.name, style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            AppText(
                formatBytes(a.sizeBytes),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Removal goes through controller.removeAttachment with the draft's id.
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

/**
 * Shows the action's label as plain text.
 */
@Composable
private fun RowScope.SttActionLabel(action: SttAction) {
    AppText(action.label)
}

/**
 * Reads the controller's text at call time, so the edit sees the latest content and selection
 * rather than a value captured during composition.
 */
private fun setTextWith(
    controller: ChatController,
    action: (TextFieldValue) -> TextFieldValue,
) {
    controller.setText(action(controller.text.value))
}

/**
 * Passes the field's new value, selection included, straight to the controller.
 */
private fun setTextTo(controller: ChatController, it: TextFieldValue) {
    controller.setText(it)
}

/**
 * Same read-then-write as setTextWith; used on the field's onAction path for keyboard formatting
 * shortcuts.
 */
private fun setTextWithPicker(
    controller: ChatController,
    action: (TextFieldValue) -> TextFieldValue,
) {
    controller.setText(action(controller.text.value))
}

/**
 * Works out the field's height, its placeholder and its key and send handlers, then draws
 * ComposerTextArea.
 */
@Composable
private fun ComposerField(
    expanded: Boolean,
    busy: Boolean,
    delivery: Delivery,
    holdUntil: Long?,
    controller: ChatController,
    markdown: MarkdownVisualTransformation,
    emoji: EmojiKeyboardState?,
    onPickReply: ((Boolean) -> Boolean)?,
    haptics: Haptics,
    enterToSend: Boolean,
    onPasteFiles: (() -> Boolean)?,
    fieldFocus: FocusRequester,
    requestInputFocus: Boolean,
    textState: State<TextFieldValue>,
) {
    val text = textState.value
    // Expanded fills the height it is given; inline grows with the text from 44.dp up to 220.dp.
    val fieldModifier = if (expanded) {
        Modifier.fillMaxHeight()
    } else {
        Modifier.heightIn(min = 44.dp, max = 220.dp)
    }
    // Shows delivery progress, a pending rate-limit hold, or the default prompt.
    val placeholder = when {
        // Example: busy with Queue shows the Queue short label and an ellipsis. Busy with Send
        // does not match, so it falls through to the hold message or the default prompt.
        busy && delivery != Delivery.Send -> "${deliveryShortLabel(delivery)}…"
        // Any non-null holdUntil is formatted by MessageTime.scheduleLabel; there is no comparison
        // with the current time here.
        holdUntil != null -> "Уйдёт после сброса лимита — ${MessageTime.scheduleLabel(holdUntil)}"
        else -> "Спросите или поручите…"
    }
    // Remembered per controller, so the field keeps one change handler across keystrokes.
    val onValueChange = remember(controller) {
        { newText: TextFieldValue -> setTextTo(controller, newText) }
    }
    // Applies a formatting edit to the controller's current text; the trailing Unit gives the
    // lambda the (edit) -> Unit type that ComposerTextArea expects.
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
            if (event.type == KeyEventType.KeyDown && event.isCtrlPressed && event.key == Key.V && onPasteFiles?.invoke() == true) {
                // Ctrl+V is consumed only when onPasteFiles reports that the clipboard held an
                // image. If it returns false or is null, the key goes on to the field's normal
                // text paste.
                true
            } else if (enterToSend && event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed) {
                // With enterToSend on, plain Enter is consumed even when nothing can be sent, so
                // it never inserts a newline. Shift+Enter is left alone, and the field inserts the
                // line break.
                if (controller.canSend()) {
                    buzz(haptics)
                    controller.send()
                }
                true
            } else {
                false
            }
        }
    }
    // Handler for the keyboard's send action. It uses the same canSend guard and haptic tap as
    // Enter, and unlike the button it does not collapse the sheet.
    val onSend = remember(controller, haptics) {
        {
            if (controller.canSend()) {
                buzz(
                    haptics,
                )
                controller.send()
            }
        }
    }
    // Arguments are positional and must follow ComposerTextArea's parameter order.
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

/**
 * Takes the same parameters as ComposerField and passes them unchanged inside a RichPaste wrapper.
 */
@Composable
private fun ComposerFieldHost(
    expanded: Boolean,
    busy: Boolean,
    delivery: Delivery,
    holdUntil: Long?,
    controller: ChatController,
    markdown: MarkdownVisualTransformation,
    emoji: EmojiKeyboardState?,
    onPickReply: ((Boolean) -> Boolean)?,
    haptics: Haptics,
    enterToSend: Boolean,
    onPasteFiles: (() -> Boolean)?,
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

/**
 * When attachActions is given, the button opens the attach menu; otherwise onAttach is called
 * directly.
 */
private fun onAttachClick(
    attachActions: List<MessageAction>?,
    onAttach: () -> Unit,
    attachMenu: MutableState<Boolean>,
) {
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

/**
 * The menu is closed before the action runs, so an action that opens its own UI does not appear
 * over an open dropdown.
 */
private fun onActionClick(action: MessageAction, attachMenu: MutableState<Boolean>) {
    attachMenu.value = false
    action.onClick()
}

@Composable
private fun MessageActionIcon(action: MessageAction) {
    Icon(action.icon, contentDescription = null)
}

/**
 * One item per action; each click handler is remembered per action.
 */
@Composable
private fun AttachMenuItems(
    attachActions: List<MessageAction>,
    attachMenu: MutableState<Boolean>,
) {
    attachActions.forEach { a ->
        val onClick = remember(a) {
            { onActionClick(a, attachMenu) }
        }
        DropdownMenuItem(
            text = { MessageActionLabel(a) },
            onClick = onClick,
            leadingIcon = { MessageActionIcon(a) },
        )
    }
}

// Accessibility description of the delivery mode selector.
private fun SemanticsPropertyReceiver.deliveryDescription(delivery: Delivery) {
    contentDescription = "Режим отправки: ${deliveryShortLabel(delivery)}"
}

/**
 * Offers only Steer, Interrupt and Queue. Picking one stores it as the explicit delivery, which
 * Composer then prefers over the busy default, and closes the menu.
 */
@Composable
private fun DeliveryMenuItems(
    controller: ChatController,
    deliveryMenu: MutableState<Boolean>,
) {
    val options = listOf(Delivery.Steer, Delivery.Interrupt, Delivery.Queue)
    options.forEach { delivery ->
        val onClick = remember(controller, delivery) {
            {
                controller.setExplicitDelivery(delivery)
                deliveryMenu.value = false
            }
        }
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
    // Uses the raw count, so a screen reader hears 150 while the badge shows "99+".
    contentDescription = "В очереди: $pendingCount"
}

@Composable
private fun QueueCountText(pendingCount: Int) {
    // softWrap off and a single line keep "99+" from breaking inside the pill.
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
        Icon(Icons.Outlined.Queue, null, Modifier.size(15.dp), MaterialTheme.colorScheme.onPrimaryContainer)
        Spacer(Modifier.width(3.dp))
        // The system density and font scale are read here and then reprovided with the font scale
        // capped.
        val density = LocalDensity.current
        // Font scale is capped so the badge keeps its size with large system fonts.
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, fontScale = density.fontScale.coerceAtMost(1.3f))
        ) {
            // Example: a system font scale of 2.0 is drawn here at 1.3, while 1.0 stays 1.0; the
            // density is unchanged, so dp sizes in the badge do not move.
            QueueCountText(pendingCount)
        }
    }
}

/**
 * Taps before stopping, so the feedback comes even if stopping takes time.
 */
private fun stopAgentAndBuzz(controller: ChatController, haptics: Haptics) {
    buzz(haptics)
    controller.stopAgent()
}

/**
 * Taps, then hands the mic callback to the controller's onMicPressed.
 */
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
        // The extra line appears exactly when scheduling is unavailable, which is also when
        // sendMenuItems disables this item.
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
        // Only the first character of the formatted time is upper-cased; the rest is left as
        // MessageTime returns it.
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
    // Order: close the menu, tap, queue the message for the given time, then collapse an expanded
    // composer.
    writeSendMenu(sendMenu, false)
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
    // Both items depend on canSchedule and are shown disabled rather than hidden when it is false.
    val enabled = controller.canSchedule()
    DropdownMenuItem(
        text = { ScheduleLaterContent(controller) },
        onClick = remember {
            {
                writeSendMenu(sendMenu, false)
                writeScheduleOpen(scheduleOpen, true)
            }
        },
        leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
        enabled = enabled,
    )
    if (usageResetAt != null) {
        // Send 30 seconds after the usage limit resets.
        val resetAt = usageResetAt + 30_000L
        // The label and the action use the shifted time. Example: a reset at 1_000_000 ms gives a
        // send at 1_030_000 ms. This item exists only when a reset time is known.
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
    // The Box anchors the send menu to the button.
    Box(
        modifier = (Modifier.padding(top = 2.dp)),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        // busy is true while a send is starting. canSend is false at that point, so the button
        // shows the spinner and is disabled.
        SendButton(
            enabled = canSend,
            busy = starting.value != null,
            onLongClick = remember(haptic) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    sendMenu.value = true
                }
            },
            onClick = remember(controller, onExpandedChange) {
                {
                    controller.send()
                    onExpandedChange(false)
                }
            }
        )
        DropdownMenu(
            sendMenu.value,
            remember {
                {
                    sendMenu.value = false
                }
            }
        ) {
            sendMenuItems(controller, usageResetAt, onExpandedChange, haptics, sendMenu, scheduleOpen)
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
    speaking: Speaker.State?,
    haptics: Haptics,
    dictationState: State<Dictation>,
    textState: State<TextFieldValue>,
    attachmentsState: State<List<*>>,
    startingState: State<String?>,
    toolbar: FormattingToolbar,
    busy: Boolean,
    delivery: Delivery,
    holdUntil: Long?,
    markdown: MarkdownVisualTransformation,
    emoji: EmojiKeyboardState?,
    onPickReply: ((Boolean) -> Boolean)?,
    enterToSend: Boolean,
    onPasteFiles: (() -> Boolean)?,
    fieldFocus: FocusRequester,
    requestInputFocus: Boolean,
    pendingCount: Int,
    onOpenQueue: () -> Unit,
    attachActions: List<MessageAction>?,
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
    // The choice uses the state's class: Recording and Transcribing show only the dictation row,
    // and any other kind, Unavailable included, shows the field and its controls.
    if (kind != Dictation.Recording::class && kind != Dictation.Transcribing::class) {
        Column(if (expanded) Modifier.fillMaxHeight() else Modifier) {
            // Notices come first, then an Unavailable banner with its message, an optional action
            // (a spinner while it runs, a button otherwise) and a close button that dismisses the
            // dictation error.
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
                    IconButton(onClick = { controller.dismissDictationError() }) {
                        Icon(Icons.Outlined.Close, contentDescription = null)
                    }
                }
            }
            ComposerSpeech(controller, speaking)
            // sendShown decides whether the send button appears; canSend decides whether it works.
            // Example: text "hi" gives both true; empty text while a send is starting gives shown
            // but disabled; whitespace-only text with no attachments gives neither.
            val sendShown = textState.value.text.isNotBlank() || attachmentsState.value.isNotEmpty() ||
                startingState.value != null
            val canSend = (textState.value.text.isNotBlank() || attachmentsState.value.isNotEmpty()) &&
                startingState.value == null
            // In expanded mode this row takes the remaining height, so the field can fill the
            // sheet.
            Row(
                Modifier.fillMaxWidth().then(if (expanded) Modifier.weight(1f) else Modifier),
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(Modifier.weight(1f).then(if (expanded) Modifier.fillMaxHeight() else Modifier)) {
                    Box(if (expanded) Modifier.weight(1f) else Modifier) {
                        // Toolbar and bubble edits are applied to the controller's current text
                        // through setTextWith.
                        FormattingHost(toolbar, enabled = true, formatting = true, onFormat = { setTextWith(controller, it) }) {
                            ComposerField(
                                expanded, busy, delivery, holdUntil, controller, markdown, emoji, onPickReply,
                                haptics, enterToSend, onPasteFiles, fieldFocus, requestInputFocus, textState,
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The emoji toggle appears only when an emoji keyboard state was given.
                        if (emoji != null) {
                            EmojiToggleButton(emoji, fieldFocus, size = RowButton)
                        }
                        Box {
                            // The attach menu's open flag lives in this Box, so each send row has
                            // its own.
                            val attachMenu = remember { mutableStateOf(false) }
                            ComposerAttachButton(
                                onClick = { onAttachClick(attachActions, onAttach, attachMenu) },
                                size = RowButton,
                            )
                            // Without attachActions no menu is composed, and the button calls
                            // onAttach instead.
                            if (attachActions != null) {
                                DropdownMenu(attachMenu.value, { attachMenu.value = false }) {
                                    AttachMenuItems(attachActions, attachMenu)
                                }
                            }
                        }
                        // The delivery selector appears only while busy; when idle, the mode is
                        // Send unless an explicit choice was made.
                        if (busy) {
                            Box {
                                Row(
                                    Modifier
                                        .height(RowButton)
                                        .clip(RoundedCornerShape(12.dp))
                                        .clickable(onClickLabel = "Выбрать режим отправки") {
                                            // Opens the delivery menu; the whole pill is merged
                                            // into one accessibility node described by the current
                                            // mode.
                                            deliveryMenu.value = true
                                        }
                                        .semantics(mergeDescendants = true) { deliveryDescription(delivery) }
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
                        // The queue chip appears only with pending messages. Its weight does not
                        // fill, so the chip can shrink in a tight row but never stretches.
                        if (pendingCount > 0) {
                            Surface(
                                onClick = onOpenQueue,
                                modifier = Modifier
                                    .weight(1f, fill = false)
                                    .semantics(mergeDescendants = true) { queueCountDescription(pendingCount) },
                                shape = RoundedCornerShape(50),
                                color = MaterialTheme.colorScheme.primaryContainer,
                            ) {
                                PendingQueueRow(pendingCount)
                            }
                        }
                        // The stop button is present only while the agent is busy.
                        if (busy) {
                            IconButton(
                                onClick = { stopAgentAndBuzz(controller, haptics) },
                                modifier = Modifier.size(RowButton),
                            ) {
                                Icon(Icons.Outlined.Stop, contentDescription = null)
                            }
                        }
                    }
                }
                // The microphone shrinks to 40.dp while the send button is shown and returns to
                // 44.dp when it hides, animated between the two.
                val micSize by animateDpAsState(if (sendShown) 40.dp else RowButton, label = "mic")
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    MicButton(controller, { micPressedAndBuzz(controller, onMic, haptics) }, micSize)
                    // The send controls fade in and unfold from the top, and fold back toward the
                    // top when they hide.
                    AnimatedVisibility(
                        visible = sendShown,
                        enter = fadeIn() + expandVertically(expandFrom = Alignment.Top),
                        exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Top),
                    ) {
                        sendControls(
                            canSend, haptic, onExpandedChange, controller, startingState, sendMenu,
                            usageResetAt, haptics, scheduleOpen,
                        )
                    }
                }
            }
        }
    } else {
        // While recording or transcribing, only the speech status and the dictation row are shown;
        // the row's callback gives a haptic tap.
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
    onOpenReply: ((ReplyRef) -> Unit)?,
    attachmentsState: State<List<AttachmentDraft>>,
    dictationState: State<Dictation>,
    speaking: Speaker.State?,
    textState: State<TextFieldValue>,
    startingState: State<String?>,
    toolbar: FormattingToolbar,
    busy: Boolean,
    delivery: Delivery,
    holdUntil: Long?,
    markdown: MarkdownVisualTransformation,
    onPickReply: ((Boolean) -> Boolean)?,
    enterToSend: Boolean,
    onPasteFiles: (() -> Boolean)?,
    requestInputFocus: Boolean,
    pendingCount: Int,
    onOpenQueue: () -> Unit,
    attachActions: List<MessageAction>?,
    onAttach: () -> Unit,
    deliveryMenuState: MutableState<Boolean>,
    onMic: () -> Unit,
    haptic: HapticFeedback,
    sendMenuState: MutableState<Boolean>,
    usageResetAt: Long?,
    scheduleOpenState: MutableState<Boolean>,
) {
    // The delegated values are read here for this function's own decisions, while the State
    // objects themselves go on down to composerSendRow.
    val reply by replyState
    val attachments by attachmentsState
    val dictation by dictationState
    val text by textState
    val starting by startingState
    // Emoji taps are inserted into the current text and refocus the field. Backspace deletes
    // through EmojiEditing, using the cached emoji catalogue.
    if (emoji != null) {
        EmojiFieldPopup(
            emoji = emoji,
            onValue = { e -> insertEmoji(controller, this, fieldFocus, e) },
            onBackspace = {
                controller.setText(EmojiEditing.backspace(controller.text.value, EmojiCatalogCache.value))
            },
        )
    }
    // Toggling through the handle uses haptics.tick, a different cue from the tap used elsewhere;
    // drags go straight to the host's drag and release callbacks.
    ComposerHandle(
        expanded,
        {
            haptics.tick()
            onExpandedChange(!expanded)
        },
        onHandleDrag,
        onHandleRelease,
    )
    // Visibility follows the live reply, while ReplyPreview keeps showing the cached one during
    // the exit animation.
    AnimatedVisibility(visible = reply != null) {
        ReplyPreview(replyState, haptics, controller, onOpenReply)
    }
    // Attachment chips sit in a horizontally scrolling strip that only appears when there is at
    // least one attachment.
    if (attachments.isNotEmpty()) {
        val strip = rememberScrollState()
        Row(
            Modifier.fillMaxWidth().sideways(strip).padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip opens the attached file.
            val openFile = LocalOpenFile.current
            // Tapping a chip opens the local file through LocalOpenFile.
            attachments.forEach { att ->
                Surface(
                    onClick = { openFile(FileTarget.local(att.file, att.name)) },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 8.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)) {
                        Icon(Icons.Filled.AttachFile, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(4.dp))
                        Text(att.name, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                        // Removal rewrites the attachment list without this id.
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
        composerSendRow(
            expanded, controller, speaking, haptics, dictationState, textState, attachmentsState, startingState,
            toolbar, busy, delivery, holdUntil, markdown, emoji, onPickReply, enterToSend, onPasteFiles, fieldFocus,
            requestInputFocus, pendingCount, onOpenQueue, attachActions, onAttach, deliveryMenuState, onMic, haptic,
            onExpandedChange, sendMenuState, usageResetAt, scheduleOpenState, target,
        )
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
  emoji: EmojiKeyboardState?,
  fieldFocus: FocusRequester,
  onExpandedChange: (Boolean) -> Unit,
  haptics: Haptics,
  reply: State<ReplyRef?>,
  onOpenReply: ((ReplyRef) -> Unit)?,
  attachments: State<List<AttachmentDraft>>,
  dictation: State<Dictation>,
  speaking: Speaker.State?,
  text: State<TextFieldValue>,
  starting: State<String?>,
  toolbar: FormattingToolbar,
  busy: Boolean,
  delivery: Delivery,
  holdUntil: Long?,
  markdown: MarkdownVisualTransformation,
  onPickReply: ((Boolean) -> Boolean)?,
  enterToSend: Boolean,
  onPasteFiles: (() -> Boolean)?,
  requestInputFocus: Boolean,
  pendingCount: Int,
  onOpenQueue: () -> Unit,
  attachActions: List<MessageAction>?,
  onAttach: () -> Unit,
  deliveryMenu: MutableState<Boolean>,
  onMic: () -> Unit,
  haptic: HapticFeedback,
  sendMenu: MutableState<Boolean>,
  usageResetAt: Long?,
  scheduleOpen: MutableState<Boolean>,
) {
  // All composer parts stack in this column: the optional header, suggestions, the card, the
  // starting row and the dictation status.
  Column(
    modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 8.dp),
  ) {
    // When a host supplies above, it is drawn before everything else.
    if (above != null) above()
    // The suggestion bar animates in and out with whether the list is empty.
    AnimatedVisibility(visible = readSuggestions(suggestions).isNotEmpty()) {
      ComposerSuggestions(suggestions, controller)
    }
    // These keep the latest drag and release callbacks, so the swipe object remembered below does
    // not go stale.
    val drag = rememberUpdatedState(onHandleDrag)
    val release = rememberUpdatedState(onHandleRelease)
    // Built once per controller. It receives a check that the text selection is collapsed, and
    // drag and release handlers that read the updated callbacks.
    val swipe = remember(controller) {
      ComposerSwipe(
        { controller.text.value.selection.collapsed },
        { dragBy(drag, it) },
        { releaseWith(release, it) },
      )
    }
    // When expanded, the card takes the column's remaining height.
    ComposerCard(
      expanded,
      if (expanded) Modifier.weight(1f) else Modifier,
      swipe,
    ) {
      ComposerCardContent(emoji, controller, fieldFocus, expanded, onExpandedChange, haptics, onHandleDrag, onHandleRelease, reply, onOpenReply, attachments, dictation, speaking, text, starting, toolbar, busy, delivery, holdUntil, markdown, onPickReply, enterToSend, onPasteFiles, requestInputFocus, pendingCount, onOpenQueue, attachActions, onAttach, deliveryMenu, onMic, haptic, sendMenu, usageResetAt, scheduleOpen)
    }
    // While a send is starting, its status text is shown under the card beside a small spinner.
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
    // Dictation status is drawn last, below the card, with the current dictation value.
    DictationStatus(controller.dictator, readDictation(dictation))
  }
}

// Drag callback of the composer handle; forwards each drag delta to onDrag.
private fun composerHandleDragDelta(onDrag: (Float) -> Unit): (Float) -> Unit = { onDrag(it) }

// Accessibility description of the composer's drag handle.
private fun SemanticsPropertyReceiver.composerHandleSemantics() {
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
    AppText(label)
}

// Icon button content of the formatting bubble.
@Composable
private fun FormattingBubbleIcon(icon: ImageVector, label: String) {
    // The label is the content description, so each icon-only button is announced by its
    // formatting name.
    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp))
}

// Rounded, elevated surface that wraps the formatting bubble's content.
@Composable
private fun FormattingBubbleSurface(
    formatting: Boolean,
    menu: FormattingToolbar.Menu,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
) {
    // Uses the highest surface container colour, with tonal and shadow elevation, so the bubble
    // stands out from the card beneath it.
    val shape = RoundedCornerShape(16.dp)
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
        tonalElevation = 2.dp,
        shadowElevation = 6.dp,
    ) {
        formattingBubbleContent(
            formatting = formatting,
            menu = menu,
            onFormat = onFormat,
        )
    }
}


// A clipboard-menu entry of the formatting bubble, or null when the toolbar offers no such action.
private fun formattingItem(label: String, action: (() -> Unit)?): Pair<String, () -> Unit>? = action?.let { label to it }

// The composer's text field: markdown shown through [visualTransformation], [placeholder] while empty,
// formatting shortcuts applied through [onAction] and every key offered to [onKeyEvent] first.
@Composable
private fun ComposerTextArea(
    text: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onAction: ((TextFieldValue) -> TextFieldValue) -> Unit,
    modifier: Modifier,
    placeholder: String,
    visualTransformation: VisualTransformation,
    onKeyEvent: (KeyEvent) -> Boolean,
    onSend: () -> Unit,
    fieldFocus: FocusRequester,
    requestInputFocus: Boolean,
) {
    // Keyed on the flag, so focus is requested when it turns true; a flag that stays true does not
    // ask again. runCatching swallows a request made before the field is attached.
    LaunchedEffect(requestInputFocus) {
        if (requestInputFocus) runCatching { fieldFocus.requestFocus() }
    }
    // bodyLarge in onSurface serves both the text and the placeholder, so they line up.
    val style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
    AppBasicTextField(
        value = text,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(fieldFocus)
            .onPreviewKeyEvent { e ->
                if (onKeyEvent(e)) return@onPreviewKeyEvent true
                // The composer handler comes first, then the shortcuts. Example: Ctrl+B is not
                // claimed by onKeyEvent, so the bold edit is applied and the key is consumed; an
                // image Ctrl+V is claimed by onKeyEvent and never reaches the shortcuts.
                val format = formattingShortcut(e) ?: return@onPreviewKeyEvent false
                onAction(format)
                true
            }
            .padding(horizontal = 10.dp, vertical = 12.dp),
        textStyle = style,
        keyboardActions = KeyboardActions(onSend = { onSend() }),
        visualTransformation = visualTransformation,
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while the raw text is empty; a single space hides it.
                // It is drawn under the inner field in the same Box.
                if (text.text.isEmpty()) {
                    AppText(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                inner()
            }
        },
    )
}

// The paper-clip button of the composer row.
@Composable
private fun ComposerAttachButton(onClick: () -> Unit, size: Dp) {
    // Draws the attach icon inside an IconButton of the given size.
    IconButton(onClick = onClick, modifier = Modifier.size(size)) {
        Icon(Icons.Filled.AttachFile, contentDescription = "Прикрепить")
    }
}

// The rounded card that holds the composer; a vertical swipe on it resizes the field through [swipe].
@Composable
private fun ComposerCard(
    expanded: Boolean,
    modifier: Modifier,
    swipe: ComposerSwipe,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One tracker is remembered across gestures and passed into each awaitComposerSwipe call.
    val velocity = remember { VelocityTracker() }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(swipe) { awaitEachGesture { awaitComposerSwipe(swipe, velocity) } },
        shape = RoundedCornerShape(if (expanded) 20.dp else 24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.fillMaxWidth(), content = content)
    }
}
