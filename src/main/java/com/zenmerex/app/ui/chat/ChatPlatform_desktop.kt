/*
 * Adds desktop behaviour to the chat screen: extra items for text-selection menus, a message
 * context menu, a double-click shortcut for quick reactions, a ChatPlatform built on desktop file
 * dialogs and the clipboard, and a drag-and-drop target for attachments. Inside MessageMenuArea,
 * attachments report their own menu actions through LocalAttachmentMenu when they are
 * right-pressed. Those actions are held in shared state that the message menu reads when it opens.
 * The message's Initial-pass handler clears that state before the attachment's handler fills it,
 * because Initial dispatch reaches ancestors before descendants. The state is cleared again
 * whenever the menu is not open.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuDataProvider
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.LocalTextContextMenu
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QuestionAnswer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.VoiceFile
import com.zenmerex.app.platform.dragPoint
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import com.zenmerex.desktop.DesktopClipboard
import com.zenmerex.desktop.DesktopDialogs
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.FileDropSession
import com.zenmerex.desktop.FileSource
import com.zenmerex.desktop.IconMenuItem
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.ReactionMenuItem
import com.zenmerex.desktop.TransferAttachments
import java.io.File
import kotlin.io.readBytes
import kotlin.io.writeText

/**
 * Дополняет текстовое меню выделения пунктами [items], оставляя базовое меню
 * (копирование и т. п.) на месте.
 */
@Composable
private fun ExtraTextMenu(
    items: (String) -> List<ContextMenuItem>,
    content: @Composable () -> Unit,
) {
    // The menu object is remembered only once per base menu, so it reads the newest items builder
    // through this state instead of a captured lambda.
    val build by rememberUpdatedState(items)
    val base = LocalTextContextMenu.current
    // The wrapper is rebuilt only when the inherited text menu changes, which keeps nested
    // wrappers chained onto whatever menu the parent provides.
    val menu = remember(base) {
        object : TextContextMenu {
            @Composable
            override fun Area(
                textManager: TextContextMenu.TextManager,
                state: ContextMenuState,
                content: @Composable () -> Unit,
            ) {
                // The items builder runs when the menu opens and gets the current selection.
                // base.Area draws the usual menu, which then picks up these extra items from the
                // data provider around it.
                ContextMenuDataProvider({ build(textManager.selectedText.text) }) {
                    base.Area(textManager, state, content)
                }
            }
        }
    }
    // Text fields and selection containers inside content now open the wrapped menu instead of the
    // inherited one.
    CompositionLocalProvider(LocalTextContextMenu provides menu, content)
}

/**
 * Offers one "ask in chat" item that receives the selected text. A blank or whitespace-only
 * selection adds no item, so only the base menu shows.
 */
@Composable
fun QuoteSelection(
    onAsk: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    ExtraTextMenu(
        items = { selected ->
            if (selected.isBlank()) emptyList()
            else listOf(IconMenuItem("Спросить в чате", Icons.Outlined.QuestionAnswer) { onAsk(selected) })
        },
        content = content,
    )
}

/**
 * When both flags are true, adds one menu item per formattingActions entry, whatever the
 * selection. Each item passes its text transform to onFormat. If either flag is false, content is
 * shown with the inherited menu unchanged.
 */
@Composable
fun FormattingHost(
    toolbar: FormattingToolbar,
    enabled: Boolean,
    formatting: Boolean,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
    content: @Composable () -> Unit,
) {
    if (!enabled || !formatting) {
        content()
        return
    }
    ExtraTextMenu(
        items = { _ ->
            formattingActions.map { (label, icon, action) ->
                IconMenuItem(label, icon) { onFormat(action) }
            }
        },
        content = content,
    )
}

@Composable
fun MessageMenuArea(
    actions: List<MessageAction>,
    modifier: Modifier,
    selectable: Boolean,
    reactions: ReactionPick?,
    onAsk: ((String) -> Unit)?,
    body: MessageBody?,
    content: @Composable () -> Unit,
) {
    // textMenu is remembered once, so it reads the newest onAsk through this state. A null value
    // means no ask item is shown.
    val ask by rememberUpdatedState(onAsk)
    // Пункты вложения, над которым нажали правой кнопкой; живут до закрытия меню.
    var extras by remember { mutableStateOf(emptyList<MessageAction>()) }
    // prepare and open do the same thing: both replace the held attachment items. The latest call
    // wins until the menu closes or another right press clears them.
    val attachmentMenu = remember {
        object : AttachmentMenu {
            override fun prepare(actions: List<MessageAction>) {
                extras = actions
            }

            override fun open(actions: List<MessageAction>) {
                extras = actions
            }
        }
    }
    // The builder reads extras each time it is called, not when it is remembered. Items an
    // attachment set during the current right press are therefore included. Order: the reaction
    // row first if reactions is non-null, then the combined attachment and message actions.
    val messageItems by rememberUpdatedState(
        remember(reactions, actions) {
            {
                listOfNotNull(reactions?.let { ReactionMenuItem(it) }) +
                    withAttachment(extras, actions).map {
                        IconMenuItem(it.label, it.icon, it.enabled, it.hint, it.onClick, it.danger)
                    }
            }
        }
    )
    // Replaces the selection menu inside the message. It builds its own ContextMenuArea with the
    // given state rather than delegating to the inherited menu. Items are the ask item (only with
    // a non-blank selection and a non-null onAsk) followed by the message items.
    val textMenu = remember {
        object : TextContextMenu {
            @Composable
            override fun Area(
                textManager: TextContextMenu.TextManager,
                state: ContextMenuState,
                content: @Composable () -> Unit,
            ) {
                ContextMenuArea(
                    items = {
                        val selected = textManager.selectedText.text
                        val quote = ask
                        val own: List<ContextMenuItem> = if (quote != null && selected.isNotBlank()) {
                            listOf(IconMenuItem("Спросить в чате", Icons.Outlined.QuestionAnswer) { quote(selected) })
                        } else {
                            emptyList()
                        }
                        own + messageItems()
                    },
                    state = state,
                    content = content,
                )
            }
        }
    }
    // This state belongs only to the message-level menu below. The selection menu runs on its own
    // state, so it neither triggers the clearing effect nor the scale animation.
    val menuState = remember { ContextMenuState() }
    // The effect restarts on every status change. Any status other than Open drops the attachment
    // items, so a later right-click elsewhere in the message does not show stale entries.
    LaunchedEffect(menuState.status) {
        if (menuState.status !is ContextMenuState.Status.Open) extras = emptyList()
    }
    // The message shrinks to 96% while its menu is open and springs back when it closes. A damping
    // ratio of 0.5 gives a small overshoot.
    val scale by animateFloatAsState(
        if (menuState.status is ContextMenuState.Status.Open) 0.96f else 1f,
        spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "press",
    )
    // The pointer handlers use pointerInput(Unit) and never restart, so the reaction picker and
    // quick-reaction preference reach them through state.
    val pick by rememberUpdatedState(reactions)
    val quick by rememberUpdatedState(LocalDisplayPrefs.current.quickReaction)
    // areas receives this Box's layout coordinates as host. Its overText check is what keeps
    // double-clicks on message text from triggering a reaction.
    val areas = remember { MessageTextAreas() }
    RichSelectionCopy {
        CompositionLocalProvider(
            LocalTextContextMenu provides textMenu,
            LocalMessageTextAreas provides areas,
        ) {
            // Handles right-clicks on the message outside selectable text, showing only the
            // message items without the ask item.
            ContextMenuArea(items = { messageItems() }, state = menuState) {
                Box(
                    modifier
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        }
                        .onGloballyPositioned { areas.host = it }
                        .messageBody()
                        .doubleClickOffText(
                            enabled = { pick != null },
                            overText = areas::overText,
                            onDouble = { pick?.quick(quick) },
                        )
                        .pointerInput(Unit) {
                            // Новый правый клик сбрасывает пункты прошлого вложения
                            // до того, как их выставит само вложение.
                            awaitPointerEventScope {
                                // The loop never ends on its own. It is cancelled with the
                                // pointerInput coroutine when the modifier leaves composition.
                                while (true) {
                                    // The Initial pass runs before the attachment's own Initial
                                    // handler, so clearing here happens first and a right press on
                                    // an attachment still ends with that attachment's items.
                                    if (awaitPointerEvent(PointerEventPass.Initial).rightPress()) extras = emptyList()
                                }
                            }
                        }
                ) {
                    // Attachments in content find this menu and use it from attachmentClicks,
                    // which puts their actions into extras.
                    CompositionLocalProvider(LocalAttachmentMenu provides attachmentMenu) {
                        // With selectable set, content is wrapped in a SelectionContainer and
                        // LocalSelectionHosted is set to true so descendants can tell that
                        // selection is handled here.
                        if (selectable) {
                            CompositionLocalProvider(LocalSelectionHosted provides true) {
                                SelectionContainer { content() }
                            }
                        } else {
                            content()
                        }
                    }
                }
            }
        }
    }
}

/** Двойной клик основной кнопкой мимо текста сообщения. */
private fun Modifier.doubleClickOffText(
    enabled: () -> Boolean,
    overText: (Offset) -> Boolean,
    onDouble: () -> Unit,
): Modifier = pointerInput(Unit) {
    // Each gesture handles one press-release-press sequence. The gesture is dropped if reactions
    // are disabled, the first press is not the primary mouse button, or it lands on text.
    awaitEachGesture {
        // requireUnconsumed = false lets this see presses already consumed by children such as
        // clickable attachments.
        val first = awaitFirstDown(requireUnconsumed = false)
        if (!enabled() || !currentEvent.primary() || overText(first.position)) return@awaitEachGesture
        // A null result means the first press was cancelled (for example, consumed elsewhere), so
        // no double-click is counted.
        if (waitForUpOrCancellation() == null) return@awaitEachGesture
        // The timeout starts after the first release. With the platform's double-tap timeout, a
        // second press after that window ends the gesture silently.
        val second = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
            awaitFirstDown(requireUnconsumed = false)
        } ?: return@awaitEachGesture
        // The second press must also be primary and off text. Pressing text the second time
        // cancels the quick reaction.
        if (currentEvent.primary() && !overText(second.position)) onDouble()
    }
}

/** Не мышь — всегда true; для мыши — только основная кнопка. */
internal fun PointerEvent.primary(): Boolean =
    changes.firstOrNull()?.type != PointerType.Mouse || buttons.isPrimaryPressed

/**
 * Adds click-to-open when onOpen is given. Inside a message menu, every right press also hands
 * this attachment's actions to that menu. Outside a message, it returns only the click modifier.
 */
@Composable
fun Modifier.attachmentClicks(
    onOpen: (() -> Unit)?,
    label: String? = null,
    actions: (() -> List<MessageAction>)?,
): Modifier {
    val menu = LocalAttachmentMenu.current
    val take by rememberUpdatedState(actions)
    // onClickLabel gives accessibility services a name for the open action. Without onOpen, the
    // modifier has no click handling.
    val clicks = if (onOpen != null) clickable(onClickLabel = label, onClick = onOpen) else this
    // Without a surrounding message menu, right presses are not tracked here, and
    // AttachmentOwnMenu can supply a menu instead.
    if (menu == null) return clicks
    // Keyed on menu so the handler restarts if the provided menu object changes. actions is read
    // through state, so newer lambdas apply without a restart.
    return clicks.pointerInput(menu) {
        awaitPointerEventScope {
            while (true) {
                // Runs in the Initial pass like the message's clearing handler, but after it as a
                // descendant, so the items set here are the ones the menu shows.
                if (awaitPointerEvent(PointerEventPass.Initial).rightPress()) {
                    take?.let { menu.prepare(it()) }
                }
            }
        }
    }
}

/** Собственное меню вложения — только вне сообщения, где меню вложений уже есть. */
@Composable
fun AttachmentOwnMenu(
    actions: (() -> List<MessageAction>)?,
    content: @Composable () -> Unit,
) {
    // A null actions lambda also skips the menu. When a menu is built, actions() is called again
    // each time it opens, so the items reflect current state.
    if (actions == null || LocalAttachmentMenu.current != null) {
        content()
        return
    }
    ContextMenuArea(
        items = {
            actions().map { a ->
                IconMenuItem(a.label, a.icon, a.enabled, a.hint, a.onClick, a.danger)
            }
        },
        content = content,
    )
}

/**
 * Counts only press events while the secondary button is held. A press of another button while the
 * secondary one is already down also counts.
 */
internal fun PointerEvent.rightPress(): Boolean =
    type == PointerEventType.Press && buttons.isSecondaryPressed

/**
 * Desktop-версия [ChatPlatform]: системные диалоги выбора и сохранения файлов
 * и системный буфер обмена.
 */
@Composable
fun rememberChatPlatform(controller: ChatController): ChatPlatform {
    // The window is the owner for file dialogs. The platform object is rebuilt when the controller
    // or window changes.
    val window = LocalAppWindow.current
    return remember(controller, window) {
        object : ChatPlatform {
            /**
             * Without a camera, takePhoto is a no-op.
             */
            override val hasCamera: Boolean = false
            override val canShareExport: Boolean = false

            /**
             * An empty list, such as from a cancelled dialog, adds nothing. Each file is wrapped
             * in a FileSource before being passed to the controller.
             */
            private fun attach(files: List<File>) {
                if (files.isNotEmpty()) controller.addSources(files.map { FileSource(it) })
            }

            override fun pickPhotos() = attach(DesktopDialogs.pickFiles(window, images = true))

            override fun pickFiles() = attach(DesktopDialogs.pickFiles(window, images = false))

            override fun takePhoto() {}

            /** Вставка файлов или изображения из буфера обмена. */
            override fun pasteFile() {
                // Any clipboard read failure is treated like an empty clipboard, so the user sees
                // the same notice either way.
                val files = runCatching { DesktopClipboard.files(DesktopPaths.spoolDir) }
                    .getOrDefault(emptyList())
                if (files.isEmpty()) {
                    controller.emit("В буфере нет файла или изображения")
                } else {
                    attach(files)
                }
            }

            /** То же, но без сообщения о пустом буфере: возвращает, нашлось ли что-то в буфере. */
            override fun pasteFromClipboard(): Boolean {
                // Sources are added only if present. FileDrop.refusal may produce a notice from
                // whether anything was accepted and which folders came along. The return value
                // comes from paste.isEmpty, not from whether sources were added.
                val paste = DesktopClipboard.pasteSources()
                if (paste.sources.isNotEmpty()) controller.addSources(paste.sources)
                FileDrop.refusal(paste.sources.isNotEmpty(), paste.folders)?.let(controller::emit)
                return !paste.isEmpty
            }

            override fun startMic() {
                controller.startDictation()
            }

            /**
             * The label is not used; only the text goes to the system clipboard.
             */
            override fun copyText(label: String, text: String) =
                DesktopClipboard.copy(text)

            /**
             * A cancelled save dialog returns null and does nothing. Write failures are reported
             * through the controller instead of being thrown.
             */
            override fun saveExport(name: String, markdown: String) {
                val target = DesktopDialogs.saveAs(window, name) ?: return
                runCatching { target.writeText(markdown) }
                    .onSuccess { controller.emit("Сохранено: ${target.path}") }
                    .onFailure { controller.emit("Не удалось сохранить: ${ErrorText.of(it)}") }
            }

            /** На десктопе «поделиться» — значит сохранить файл. */
            override fun shareExport(name: String, title: String, markdown: String) =
                saveExport(name, markdown)

            /**
             * Only the first picked file is used. Cancelling returns without calling onPicked.
             */
            override fun pickVoiceFile(onPicked: (String, ByteArray) -> Unit) {
                val file = DesktopDialogs.pickFiles(window, images = false).firstOrNull()
                    ?: return
                // The limit is 8 × 1024 × 1024 = 8,388,608 bytes. A 9,000,000-byte file is
                // rejected before it is read.
                if (file.length() > 8L * 1024 * 1024) {
                    controller.emit("Запись больше 8 МБ — нужна на 3–30 секунд")
                    return
                }
                runCatching {
                    val bytes = file.readBytes()
                    // When VoiceFile.asWav returns null, the original bytes are passed on
                    // unchanged. onPicked receives the file name and whichever bytes result.
                    VoiceFile.asWav(bytes, File.createTempFile("voice-pick", ".tmp")) ?: bytes
                }
                    .onSuccess { onPicked(file.name, it) }
                    .onFailure { controller.emit("Не удалось прочитать файл: ${ErrorText.of(it)}") }
            }
        }
    }
}

/** Приём drag-and-drop в чат: вложения уходят в контроллер, уведомления — в его сообщения. */
@Composable
fun Modifier.chatFileDrop(
    controller: ChatController,
    onHover: (FileDrop.State?) -> Unit,
): Modifier = attachmentDrop(
    onSources = { sources, asFile -> controller.addSources(sources, asFile) },
    onNotice = controller::emit,
    onHover = onHover,
)

/**
 * Routes drag-and-drop onto the modified element through a single FileDropSession. The session
 * reads the element's current bounds and the newest callbacks through lambdas, so the session and
 * target are created only once.
 */
@Composable
fun Modifier.attachmentDrop(
    onSources: (List<AttachmentSource>, Boolean) -> Unit,
    onNotice: (String) -> Unit,
    onHover: (FileDrop.State?) -> Unit,
): Modifier {
    // Колбэки читаются через rememberUpdatedState, чтобы сессия не пересоздавалась.
    val latestHover by rememberUpdatedState(onHover)
    val latestSources by rememberUpdatedState(onSources)
    val latestNotice by rememberUpdatedState(onNotice)
    // Границы области приёма в координатах корня.
    var inputBounds by remember { mutableStateOf(Rect.Zero) }
    // The session receives four lambdas: the current bounds, accepted sources with the raw-file
    // flag, notice text, and hover state.
    val session = remember { FileDropSession({ inputBounds }, { s, raw -> latestSources(s, raw) }, { latestNotice(it) }, { latestHover(it) }) }
    val target = remember {
        object : DragAndDropTarget {
            /**
             * Entering passes both the transferable and the drag point. Moves pass only the point.
             */
            override fun onEntered(event: DragAndDropEvent) =
                session.enter(event.awtTransferable, dragPoint(event))

            override fun onMoved(event: DragAndDropEvent) = session.move(dragPoint(event))

            /**
             * Leaving the area and a finished drag both go to session.end, so they are cleaned up
             * the same way.
             */
            override fun onExited(event: DragAndDropEvent) = session.end()

            override fun onEnded(event: DragAndDropEvent) = session.end()

            /**
             * The result of session.drop tells the drag-and-drop system whether the drop was
             * accepted.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean =
                session.drop(event.awtTransferable, dragPoint(event))
        }
    }
    // Bounds are recorded in root coordinates on each layout pass. A drag starts only if
    // TransferAttachments.offers accepts the transferable.
    return this
        .onGloballyPositioned { inputBounds = it.boundsInRoot() }
        .dragAndDropTarget(
            shouldStartDragAndDrop = { event -> TransferAttachments.offers(event.awtTransferable) },
            target = target,
        )
}
