/*
 * Draws the transcript's message bubbles and service items. Outgoing and agent bubbles come with
 * their action menus, unsent messages with their send state, and replies with buttons and reaction
 * chips underneath. Plans, tool calls, reasoning, notes, turn summaries, spawned chats, helpers
 * and memory traces are drawn as cards. Most of these cards go through the private ItemCard, which
 * lays out an icon, a title, a short line and an optional body, and takes taps only when it is
 * given a click handler. Foldable cards keep their open flag in state keyed on the item's key,
 * while FoldCard leaves that flag to its caller. A callback passed as null hides the matching menu
 * action or button.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SenderRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.MessageAttachments
import com.zenmerex.app.ui.files.ResolvedAttachments
import com.zenmerex.app.ui.tasks.TaskStartBand
import kotlinx.serialization.json.JsonObject

// The views of the transcript's items that are not bubbles of their own file.

/** An outgoing message: its bubble with the send state, and the actions of its menu. */
@Composable
internal fun UserBubble(
    item: ChatItem.User,
    onCancel: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
    onOpenLocal: () -> Unit,
    onEdit: (() -> Unit)?,
    onBranch: (() -> Unit)?,
    onCodexRewind: (() -> Unit)?,
    onReply: () -> Unit,
    onJump: (Long) -> Unit,
    reactions: MessageReactions?,
    onForward: (() -> Unit)?,
    onOpenLink: (String) -> Unit,
    onSelect: () -> Unit,
    onAsk: (String) -> Unit,
    group: BubbleGroup,
    content: MessageContent?,
    onOpenFile: (AttachmentHandle) -> FileTarget?,
    copied: String?,
    onUploadCancel: (() -> Unit)?,
    onForget: (() -> Unit)?,
    onForgetSeq: (() -> Unit)?,
) {
    // The resolved content's text wins over the item's own text. When copied is given, it replaces
    // what the copy action puts on the clipboard.
    val text = content?.text ?: item.text
    val copy = copied ?: text
    val clipboard = LocalClipboardManager.current
    val actions = buildList {
        // Reply and select are offered only for a message without a send state, the same condition
        // under which SendStateLine draws nothing.
        if (item.state == null) add(MessageAction("Ответить", Icons.AutoMirrored.Outlined.Reply, onReply))
        onForward?.let { add(MessageAction("Переслать", Icons.AutoMirrored.Outlined.Forward, it)) }
        onEdit?.let { add(MessageAction("Изменить и отправить снова", Icons.Outlined.Edit, it)) }
        onBranch?.let { add(MessageAction("Продолжить отсюда в новом чате", Icons.Outlined.AccountTree, it)) }
        onCodexRewind?.let { add(MessageAction("Откатить сюда", Icons.Outlined.Undo, it)) }
        if (item.state == null) add(MessageAction("Выбрать", Icons.Outlined.CheckCircle, onSelect))
        // Copy appears only for non-blank text and writes it to the clipboard directly rather than
        // through a callback.
        if (copy.isNotBlank()) add(MessageAction("Копировать", Icons.Outlined.ContentCopy) { clipboard.setText(AnnotatedString(copy)) })
        // Open file appears when at least one attachment has a local path.
        if (item.attachments.any { it.localPath != null }) add(MessageAction("Открыть файл", Icons.Outlined.Info, onOpenLocal))
        // Both forget actions are marked as dangerous and are shown only when their callbacks are
        // given.
        onForget?.let { add(MessageAction("Забыть это сообщение", Icons.Outlined.DeleteOutline, true, null, it, danger = true)) }
        onForgetSeq?.let { add(MessageAction("Забыть всё после", Icons.Outlined.DeleteOutline, true, null, it, danger = true)) }
    }
    // When group.top or group.bottom is set, that edge gets 1 dp instead of 6 dp, so bubbles of
    // one group sit close together.
    Column(
        Modifier.fillMaxWidth().bubbleRow(true).padding(top = if (group.top) 1.dp else 6.dp, bottom = if (group.bottom) 1.dp else 6.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The quote shows the author and the first line of the excerpt. It is tappable only when
        // the quoted message has a seq, and that seq is passed to onJump.
        item.replyTo?.let { r ->
            AppText(
                "↪ ${r.author}: ${Replies.firstLine(r.excerpt)}",
                Modifier.bubbleBody(true).clip(RoundedCornerShape(8.dp)).clickable(enabled = r.seq != null) { r.seq?.let(onJump) }.padding(4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        MessageMenuArea(actions, Modifier.widthIn(max = MessageWidths.Outgoing), true, reactions?.pick, onAsk, MessageBody(text, onAsk = onAsk)) {
            // A zero or negative createdAt shows no clock, either in the bubble or in its meta.
            val time = if (item.createdAt > 0) bubbleClock(item.createdAt) else null
            MessageBubble(
                mine = true,
                group = group,
                text = text,
                time = time,
                reactions = reactions,
            ) { ink ->
                com.zenmerex.app.ui.chat.MessageContent(
                    text, BubbleText.isPlain(text), ink, MaterialTheme.colorScheme.primary, true, time, reactions, MessageWidths.Outgoing, text,
                    meta = { if (time != null) BubbleMeta(time, null, ink) },
                ) {
                    SafeLinkHost(text) { ChatMarkdown(text, chatMarkdownColors(outgoing = true, ink = ink), chatMarkdownTypography(ink), Modifier) }
                }
            }
        }
        // Resolved content brings its own attachments; without it, the item's raw attachment list
        // is drawn.
        if (content != null) ResolvedAttachments(content, onOpenFile, mine = true) else MessageAttachments(item.attachments)
        SendStateLine(item, onCancel, onDismiss, onUploadCancel)
    }
}

/** Under an unsent message: what happens to it and what can be done. */
@Composable
private fun SendStateLine(item: ChatItem.User, onCancel: (() -> Unit)?, onDismiss: (() -> Unit)?, onUploadCancel: (() -> Unit)?) {
    // Nothing is drawn for a message without a send state.
    val state = item.state ?: return
    Row(Modifier.bubbleBody(true).padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only failed is drawn in the error color. failed and waiting prefer the item's own error
        // text, and any state not listed, sending among them, reads «Отправляем…».
        val (label, error) = when (state) {
            "failed" -> (item.error ?: "Не отправлено") to true
            "waiting" -> (item.error ?: "Ждёт связи") to false
            "paused" -> "На паузе" to false
            "uploading" -> "Загружаем файлы…" to false
            else -> "Отправляем…" to false
        }
        // The spinner marks only the two states where work is in progress.
        if (state == "sending" || state == "uploading") {
            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
            Spacer(Modifier.width(6.dp))
        }
        AppText(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each button appears only when its callback is given, so several can sit side by side.
        onCancel?.let { TextButton(onClick = it) { AppText("В черновик") } }
        onDismiss?.let { TextButton(onClick = it) { AppText("Убрать") } }
        onUploadCancel?.let { TextButton(onClick = it) { AppText("Отменить") } }
    }
}

/** An agent reply in markdown, with the actions of its menu. */
@Composable
internal fun AgentMarkdown(
    item: ChatItem.AgentText,
    active: Boolean,
    onCopy: (String) -> Unit,
    onLink: (String) -> Unit,
    onReply: () -> Unit,
    reactions: MessageReactions?,
    onForward: (() -> Unit)?,
    onSelect: () -> Unit,
    onSpeak: (() -> Unit)?,
    onBranch: (() -> Unit)?,
    onAsk: (String) -> Unit,
    group: BubbleGroup,
    content: MessageContent?,
    onOpenFile: (AttachmentHandle) -> FileTarget?,
    header: (@Composable () -> Unit)? = null,
    onForget: (() -> Unit)? = null,
    onForgetSeq: (() -> Unit)? = null,
) {
    val text = content?.text ?: item.text
    val actions = buildList {
        // A reply that is still streaming cannot be replied to or selected, and its clock is
        // hidden below.
        if (!item.streaming) add(MessageAction("Ответить", Icons.AutoMirrored.Outlined.Reply, onReply))
        onForward?.let { add(MessageAction("Переслать", Icons.AutoMirrored.Outlined.Forward, it)) }
        if (text.isNotBlank()) add(MessageAction("Копировать", Icons.Outlined.ContentCopy) { onCopy(text) })
        onSpeak?.let { add(MessageAction("Прочитать вслух", Icons.AutoMirrored.Outlined.VolumeUp, it)) }
        onBranch?.let { add(MessageAction("Продолжить отсюда в новом чате", Icons.Outlined.AccountTree, it)) }
        if (!item.streaming) add(MessageAction("Выбрать", Icons.Outlined.CheckCircle, onSelect))
        onForget?.let { add(MessageAction("Забыть это сообщение", Icons.Outlined.DeleteOutline, true, null, it, danger = true)) }
        onForgetSeq?.let { add(MessageAction("Забыть всё после", Icons.Outlined.DeleteOutline, true, null, it, danger = true)) }
    }
    Column(Modifier.fillMaxWidth().bubbleRow(false).padding(top = if (group.top) 1.dp else 6.dp, bottom = if (group.bottom) 1.dp else 6.dp)) {
        header?.invoke()
        MessageMenuArea(actions, Modifier.widthIn(max = MessageWidths.Incoming), !item.streaming, reactions?.pick, onAsk, MessageBody(text, onAsk = onAsk)) {
            val time = if (item.createdAt > 0 && !item.streaming) bubbleClock(item.createdAt) else null
            MessageBubble(
                mine = false,
                group = group,
                text = text,
                time = time,
                reactions = reactions,
                modifier = if (active) Modifier.border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)) else Modifier,
            ) { ink ->
                com.zenmerex.app.ui.chat.MessageContent(
                    text, BubbleText.isPlain(text), ink, MaterialTheme.colorScheme.primary, false, time, reactions, MessageWidths.Incoming, text,
                    meta = { if (time != null) BubbleMeta(time, null, ink) },
                    below = if (!item.streaming) null else ({ AppText("▍", color = ink) }),
                ) {
                    SafeLinkHost(text) { ChatMarkdown(text, chatMarkdownColors(ink = ink), chatMarkdownTypography(), Modifier) }
                }
            }
        }
        // Agent replies show attachments only from resolved content; without it, none are drawn.
        content?.let { ResolvedAttachments(it, onOpenFile) }
    }
}

/** The buttons the agent put under its reply: reminders to schedule and reading it aloud. */
@Composable
internal fun MessageButtonsRow(
    buttons: List<MessageButton>,
    scheduled: List<ScheduledItem>,
    now: Long,
    speaking: Boolean,
    onPress: (MessageButton) -> Unit,
    onSchedule: () -> Unit,
    onSpeak: (() -> Unit)?,
    onStopSpeaking: () -> Unit,
) {
    FlowRow(Modifier.bubbleBody(false).padding(start = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        buttons.forEach { b ->
            when (b) {
                is MessageButton.Reminder -> {
                    // A reminder counts as set when the button says so, or when any scheduled
                    // item's localId begins with the button's localId, an equal id included.
                    val set = b.scheduled || scheduled.any { it.localId.startsWith(b.localId) }
                    when {
                        // A set reminder shows its time and opens the schedule on a tap instead of
                        // scheduling again.
                        set -> TextButton(onClick = onSchedule) { Icon(Icons.Outlined.Alarm, null, Modifier.size(16.dp)); AppText(" Напомню ${MessageTime.scheduleLabel(b.at)}") }
                        // An unset reminder is offered only while its time lies in the future; a
                        // past one draws nothing. The label falls back to «Напомнить» with the
                        // time.
                        b.at > now -> TextButton(onClick = { onPress(b) }) { Icon(Icons.Outlined.Alarm, null, Modifier.size(16.dp)); AppText(" ${b.label ?: "Напомнить ${MessageTime.scheduleLabel(b.at)}"}") }
                        else -> Unit
                    }
                }
                // While speech plays, the button stops it; otherwise reading aloud is offered only
                // when onSpeak is given.
                MessageButton.Speak -> when {
                    speaking -> TextButton(onClick = onStopSpeaking) { Icon(Icons.Outlined.Stop, null, Modifier.size(16.dp)); AppText(" Остановить") }
                    onSpeak != null -> TextButton(onClick = onSpeak) { Icon(Icons.AutoMirrored.Outlined.VolumeUp, null, Modifier.size(16.dp)); AppText(" Прочитать") }
                    else -> Unit
                }
            }
        }
    }
}

/** The reactions under a bubble; tapping one reacts the same way, or takes the reaction back. */
@Composable
internal fun ReactionStrip(
    list: List<Reaction>,
    alignEnd: Boolean,
    party: String,
    reacted: ((String?) -> Unit)?,
    fresh: @Composable (String) -> Boolean,
    modifier: Modifier = Modifier,
    onReact: Boolean = false,
) {
    // An empty list draws nothing, not even the padded row.
    if (list.isEmpty()) return
    // Reactions are grouped per emoji, keeping the order in which each emoji first appears.
    val counts = list.groupBy { it.emoji }
    Row(modifier.padding(top = 2.dp), horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start) {
        // A chip counts as mine when any one of its reactions is mine, and chips of mine use the
        // primary container color.
        counts.forEach { (emoji, who) ->
            val mine = who.any { it.mine }
            val pop = fresh(emoji)
            // Tapping a chip of mine passes null, taking the reaction back; tapping any other chip
            // passes its emoji to react the same way. Without reacted, the chips take no taps.
            Surface(
                shape = RoundedCornerShape(ChipRadius),
                color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                modifier = Modifier.padding(end = 4.dp).clickable(enabled = reacted != null) { reacted?.invoke(if (mine) null else emoji) },
            ) {
                // Names are built only when onReact is set: each reactor's name, else «Вы» for a
                // reaction of mine, else party.
                val names = if (onReact) who.joinToString(", ") { it.name ?: if (it.mine) "Вы" else party } else ""
                // The count shows only above one, and names are appended only while fresh reports
                // the emoji. Two 👍, mine first and an unnamed other, with party «Агент», read «👍 2
                // · Вы, Агент».
                AppText(
                    (if (who.size > 1) "$emoji ${who.size}" else emoji) + if (names.isNotEmpty() && pop) " · $names" else "",
                    Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** Whom a reply was addressed to, above the first bubble of its group. */
@Composable
internal fun SenderFrom(to: SenderRef, sessions: Map<String, SessionInfo>, settings: JsonObject?, onOpenSession: (String) -> Unit) {
    // The label is tappable only when the addressed chat is among the known sessions.
    AppText(
        "→ " + MessageSenders.label(to, sessions, settings),
        Modifier.bubbleBody(false).clickable(enabled = sessions.containsKey(to.sessionId)) { onOpenSession(to.sessionId) }.padding(bottom = 2.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A reply the memory check held back, with the reason. */
@Composable
internal fun RejectedAnswerView(item: ChatItem.AgentText, rejection: ChatItem.Rejection) {
    ItemCard(Icons.Outlined.WarningAmber, "Ответ остановлен проверкой памяти", rejection.why, MaterialTheme.colorScheme.error)
}

/** The agent's plan with each step's state. */
@Composable
internal fun PlanCard(item: ChatItem.Plan) {
    ItemCard(Icons.Outlined.CheckCircle, "План", null) {
        // completed and done get a check mark, in_progress and active a triangle, and any other
        // status an empty circle.
        item.steps.forEach { step ->
            val mark = when (step.status) {
                "completed", "done" -> "✓"
                "in_progress", "active" -> "▸"
                else -> "○"
            }
            AppText("$mark ${step.text}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A run of tool calls, folded to one line until opened. */
@Composable
internal fun ToolGroupCard(item: ChatItem.ToolGroup) {
    // The open flag is remembered per item key, so it starts closed and does not carry over to
    // another group drawn in the same slot.
    var open by remember(item.key) { mutableStateOf(false) }
    val failed = item.tools.count { it.isError }
    // The title counts the calls and adds the failed count only when there is one, as in
    // «Действий: 3 · с ошибкой: 1». The line shows the last call's title.
    ItemCard(
        Icons.Outlined.Info,
        "Действий: ${item.tools.size}" + if (failed > 0) " · с ошибкой: $failed" else "",
        item.tools.lastOrNull()?.title,
        onClick = { open = !open },
    ) {
        // Calls are drawn as separate ToolCards, each with its own fold, and only while the group
        // is open.
        if (open) item.tools.forEach { ToolCard(it) }
    }
}

/** One tool call: its title, what it touched and, when opened, its output. */
@Composable
internal fun ToolCard(item: ChatItem.Tool) {
    var open by remember(item.key) { mutableStateOf(false) }
    // One state suffix is shown: error takes precedence over interrupted, and interrupted over
    // still running.
    val state = when {
        item.isError -> " · ошибка"
        item.interrupted -> " · прервано"
        !item.done -> " · идёт"
        else -> ""
    }
    // Line counts are shown when either one is non-zero, so 12 added and 0 removed gives « +12
    // −0».
    val changes = if (item.added > 0 || item.removed > 0) " +${item.added} −${item.removed}" else ""
    ItemCard(
        if (item.isError) Icons.Outlined.ErrorOutline else Icons.Outlined.Info,
        item.title + changes + state,
        item.detail,
        if (item.isError) MaterialTheme.colorScheme.error else null,
        onClick = { open = !open },
    ) {
        if (open) {
            // A diff is preferred over plain output, and the body is cut to its first 20,000
            // characters before drawing.
            val body = item.diff ?: item.output
            if (!body.isNullOrBlank()) {
                AppText(body.take(20_000), style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
            }
        }
    }
}

/** The agent's thinking, folded until opened. */
@Composable
internal fun ReasoningView(item: ChatItem.Reasoning) {
    var open by remember(item.key) { mutableStateOf(false) }
    // Closed, the card previews the first line of the thinking. Opened, the preview line is
    // dropped and the full text is drawn below the title.
    ItemCard(Icons.Outlined.Info, "Размышления", if (open) null else item.text.lineSequence().firstOrNull(), onClick = { open = !open }) {
        if (open) AppText(item.text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One note of the chat, with its action when it has one. */
@Composable
internal fun NoteView(note: ChatItem.Note, action: (() -> Unit)?) {
    // Info notes keep the default color and the info icon. Warnings take the tertiary color and
    // errors the error color, both with the warning icon.
    val tint = when (note.kind) {
        ChatItem.Note.Kind.Error -> MaterialTheme.colorScheme.error
        ChatItem.Note.Kind.Warning -> MaterialTheme.colorScheme.tertiary
        ChatItem.Note.Kind.Info -> null
    }
    ItemCard(if (note.kind == ChatItem.Note.Kind.Info) Icons.Outlined.Info else Icons.Outlined.WarningAmber, note.text, note.detail, tint) {
        // The button shows only when a callback is given; its label comes from the note's action,
        // else «Открыть».
        if (action != null) TextButton(onClick = action) { AppText(note.action?.label ?: "Открыть") }
    }
}

/** Notes of one kind in a row, under their title. */
@Composable
internal fun NoteGroupView(
    group: ChatItem.NoteGroup,
    shown: (ChatItem.Note) -> ChatItem.Note,
    action: (ChatItem.Note) -> (() -> Unit)?,
) {
    var open by remember(group.key) { mutableStateOf(false) }
    // Closed, the group shows its title and its number of notes. Opened, each note is first passed
    // through shown and gets its own callback from action.
    ItemCard(Icons.Outlined.Info, group.title, "${group.notes.size}", onClick = { open = !open }) {
        if (open) group.notes.forEach { n -> NoteView(shown(n), action(n)) }
    }
}

/** What a turn changed: files, lines and how long it ran. */
@Composable
internal fun TurnSummaryChip(item: ChatItem.TurnSummary, onOpen: () -> Unit) {
    val parts = buildList {
        if (item.files.isNotEmpty()) add("файлов: ${item.files.size}")
        if (item.added > 0 || item.removed > 0) add("+${item.added} −${item.removed}")
        if (item.actions > 0) add("действий: ${item.actions}")
        // Duration is rounded to the nearest second: 1,499 ms gives 1 с, and 1,500 ms gives 2 с.
        item.durationMs?.let { add("${(it + 500) / 1000} с") }
    }
    // A turn with no files, no line changes, no actions and no duration draws no chip at all.
    if (parts.isEmpty()) return
    Surface(
        onClick = onOpen,
        shape = RoundedCornerShape(ChipRadius),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier.bubbleBody(false).padding(vertical = 4.dp),
    ) {
        AppText(parts.joinToString(" · "), Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** A chat the agent started for a task, opening on a tap. */
@Composable
internal fun SpawnedChatCard(item: ChatItem.SubAgent, child: SessionInfo?, onOpen: (() -> Unit)?, accountName: String?) {
    // A chat started for a task is the task's start band, which opens the task card.
    if (item.task != null) return TaskStartBand(item, item.status == "failed")
    // The title falls back from the item to the child chat to «Новый чат». The line joins status
    // and account name, skipping whichever is null.
    ItemCard(Icons.Outlined.AccountTree, item.title ?: child?.title ?: "Новый чат", listOfNotNull(item.status, accountName).joinToString(" · "), onClick = onOpen) {
        item.summary?.let { AppText(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** A helper the agent ran, with its state and what it delivered. */
@Composable
internal fun SubAgentCard(item: ChatItem.SubAgent, onOpen: (() -> Unit)?) {
    // An error replaces the status line and tints the card; the step count is added only when it
    // is above zero.
    ItemCard(
        Icons.Outlined.AccountTree,
        item.title ?: item.agentId ?: "Помощник",
        item.error ?: listOfNotNull(item.status, item.steps.takeIf { it > 0 }?.let { "шагов: $it" }).joinToString(" · "),
        if (item.error != null) MaterialTheme.colorScheme.error else null,
        onClick = onOpen,
    ) {
        item.summary?.let { AppText(it, style = MaterialTheme.typography.bodySmall) }
        // Each deliverable becomes a bullet with its name, followed by its note after a dash when
        // there is one.
        item.deliverables.forEach { (name, note) -> AppText("• $name" + (note?.let { " — $it" } ?: ""), style = MaterialTheme.typography.bodySmall) }
    }
}

/** What the memory recalled for the reply, with a vote on each find. */
@Composable
internal fun RecallPlate(
    item: ChatItem.MemoryTrace,
    trace: MemoryTraces.Recall,
    shown: Boolean,
    view: MemoryTraces.View,
    votes: Map<String, MemoryTraces.Vote>,
    openMemory: () -> Unit,
    onVote: (Int, MemoryTraces.Item, Boolean?) -> Unit,
) {
    // When shown is false nothing is drawn, and the fold state below is not created.
    if (!shown) return
    var open by remember(item.key) { mutableStateOf(false) }
    // The title counts trace.fresh while the opened list walks trace.finds. An error replaces the
    // list of cues on the line.
    ItemCard(Icons.Outlined.Info, "Из памяти: ${trace.fresh.size}", trace.error ?: trace.cues.joinToString(", "), onClick = { open = !open }) {
        if (open) {
            trace.finds.forEachIndexed { i, find ->
                val vote = votes[MemoryTraces.voteId(trace.id, i)]?.useful
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppText(find.text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // Tapping the active vote again sends null to clear it; any other tap sends
                    // true here or false on the next button, whatever the current vote is.
                    TextButton(onClick = { onVote(i, find, if (vote == true) null else true) }) { AppText(if (vote == true) "👍✓" else "👍") }
                    TextButton(onClick = { onVote(i, find, if (vote == false) null else false) }) { AppText(if (vote == false) "👎✓" else "👎") }
                }
            }
            TextButton(onClick = openMemory) { AppText("Открыть память") }
        }
    }
}

/** A draft checked against the memory, and what the check decided. */
@Composable
internal fun CheckPlate(item: ChatItem.MemoryTrace, trace: MemoryTraces.Check) {
    // The line shows the error when there is one, else what the check told.
    ItemCard(Icons.Outlined.CheckCircle, "Проверка по памяти: ${trace.decision}", trace.error ?: trace.told) {
        trace.found.forEach { AppText("• ${it.line}", style = MaterialTheme.typography.bodySmall) }
    }
}

/** The mark of a row while rows are being picked. */
@Composable
internal fun SelectionMark(picked: Boolean, modifier: Modifier = Modifier) {
    // A picked mark is a primary-filled circle with a check icon; an unpicked one is a transparent
    // circle with an outline-colored border.
    Box(
        modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (picked) MaterialTheme.colorScheme.primary else Color.Transparent)
            .border(2.dp, if (picked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (picked) Icon(Icons.Outlined.CheckCircle, "Выбрано", Modifier.size(16.dp), MaterialTheme.colorScheme.onPrimary)
    }
}

/** The card the transcript's service items share: an icon, a title, a line and a body. */
@Composable
private fun ItemCard(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    line: String?,
    tint: Color? = null,
    onClick: (() -> Unit)? = null,
    body: @Composable () -> Unit = {},
) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners. Without onClick
    // the card takes no taps.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.bubbleRow(false).bubbleBody(false).padding(vertical = 3.dp).widthIn(max = MessageWidths.Card)
            .then(if (onClick != null) Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick) else Modifier),
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // tint colors both the icon and the title. Without it, the icon uses
                // onSurfaceVariant and the title the default text color.
                Icon(icon, null, Modifier.size(16.dp), tint ?: MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(6.dp))
                AppText(title, style = MaterialTheme.typography.labelLarge, color = tint ?: Color.Unspecified, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The line is skipped when null or blank, and it is cut to three lines.
            if (!line.isNullOrBlank()) {
                AppText(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            body()
        }
    }
}

/** Code or a tool's output in monospace, at most [maxHeight] dp tall and scrolled; folded to a few lines unless [openDefault]. */
@Composable
internal fun CodeBox(text: String, maxHeight: Int = 240, openDefault: Boolean = false) {
    // Fold state is keyed on the text, so new text starts again at openDefault.
    var open by remember(text) { mutableStateOf(openDefault) }
    val lines = text.lines()
    // Text of six lines or fewer is always shown whole; longer text shows only its first six lines
    // until opened.
    val shown = if (open || lines.size <= 6) text else lines.take(6).joinToString("\n")
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
    ) {
        // Height is capped at maxHeight dp and scrolls inside the box, even when the text is
        // opened.
        Box(Modifier.heightIn(max = maxHeight.dp).verticalScroll(rememberScrollState()).padding(8.dp)) {
            SelectionContainer { AppText(shown, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)) }
        }
        // The toggle appears only when more than six lines exist, that is, when something is
        // hidden.
        if (lines.size > 6) TextButton(onClick = { open = !open }) { AppText(if (open) "Свернуть" else "Показать всё") }
    }
}

/** A diff: added lines green, removed lines red. */
@Composable
internal fun DiffBox(diff: String, openDefault: Boolean = false) {
    val extra = LocalExtraColors.current
    var open by remember(diff) { mutableStateOf(openDefault) }
    // Closed, only the first 12 lines are drawn. The toggle below checks the full diff's line
    // count, not the shown one.
    val lines = diff.lines().let { if (open) it else it.take(12) }
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest).padding(8.dp),
    ) {
        lines.forEach { line ->
            val ink = when {
                line.startsWith("+") -> extra.success
                line.startsWith("-") -> extra.danger
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            AppText(line, color = ink, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        }
        if (diff.lines().size > 12) TextButton(onClick = { open = !open }) { AppText(if (open) "Свернуть" else "Показать всё") }
    }
}

/** A card that shows its [label] line and opens to its [content] on a tap. */
@Composable
internal fun FoldCard(
    expanded: Boolean,
    onToggle: () -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.bubbleRow(false).bubbleBody(false).padding(vertical = 3.dp).widthIn(max = MessageWidths.Card),
    ) {
        Column {
            // Only the header row toggles, so taps inside the opened content do not fold it. The
            // expanded flag is owned by the caller.
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) { label() }
            }
            if (expanded) content()
        }
    }
}

/**
 * A fold card with its one-line status in [color], an optional [traceMark] at the end of the line
 * and the plate's [tone] as its fill; opens to [expanded] on a tap.
 */
@Composable
internal fun FoldCard(
    open: Boolean,
    onToggle: () -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    oneLine: @Composable () -> Unit,
    color: Color,
    traceMark: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit)? = null,
    tone: Color? = null,
    expanded: @Composable () -> Unit,
) {
    // The fill is tone when given, else the same surface as the other FoldCard; color tints only
    // the icon.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = tone ?: MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.bubbleRow(false).bubbleBody(false).padding(vertical = 3.dp).widthIn(max = MessageWidths.Card),
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, null, Modifier.size(18.dp), color)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) { oneLine() }
                // traceMark runs in the header's RowScope after the weighted label, so it sits at
                // the end of the line.
                traceMark?.invoke(this)
            }
            if (open) expanded()
        }
    }
}
