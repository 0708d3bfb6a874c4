/*
 * Renders the task pieces of the chat UI in Compose. ProvideTasks turns the client's task store
 * into a TaskBook and publishes it, together with an open-card callback, through composition
 * locals. TaskStartBand, TaskEndPlate and TaskLine read those locals to look a task up and to
 * decide whether a tap can open its card. Start and end events both draw through TaskEventBand,
 * whose TaskRollTile icon spins once when the event is fresh. Readers placed outside ProvideTasks
 * get TaskBook.EMPTY and a null opener, so they show no tap handler and no chevron.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DoNotDisturbOn
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskResolution
import com.zenmerex.app.core.tasks.TaskStatus
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.AgentSurface
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.LocalChatStatus
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.tapClickable

/** Сколько миллисекунд событие считается свежим, чтобы значок задачи прокрутился. */
private const val ROLL_FRESH_MS = 120_000L


/** Сколько фактов приёмки показать в приборной плашке; остальные — в карточке задачи. */
private const val EVIDENCE_SHOWN = 3

/** Книга задач для поддерева (её кладёт [ProvideTasks]). */
val LocalTasks = compositionLocalOf { TaskBook.EMPTY }
/** Открыть карточку задачи по id; `null`, если открывать некуда. */
val LocalOpenTask = staticCompositionLocalOf<((taskId: String) -> Unit)?> { null }

/** Собирает задачи клиента в книгу и отдаёт её поддереву вместе с открытием карточки. */
@Composable
fun ProvideTasks(
    client: HappierClient,
    onOpen: ((String) -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Collecting as state makes this composable recompose whenever the client's task map changes.
    val stored by client.tasks.items.collectAsState()
    // The book is rebuilt only when a new map instance arrives, and it keeps just the `item` of
    // each stored entry under the same key.
    val book = remember(stored) { TaskBook(stored.mapValues { it.value.item }) }
    // LocalTasks is a dynamic local, so only its readers recompose when the book changes.
    // LocalOpenTask is static, so a new onOpen lambda recomposes the whole content subtree.
    CompositionLocalProvider(
        LocalTasks provides book,
        LocalOpenTask provides onOpen,
        content = content,
    )
}

/**
 * Цвет задачи: закрытая — зелёная, отменённая — серая; открытая — по тому,
 * ждёт ли она ответа и в каком она статусе.
 */
fun taskHue(
    task: TaskItem,
    waitsYou: Boolean = false,
): Hue = when {
    // Closed is checked first, so a closed task is never orange even when waitsYou is true. A
    // Cancelled resolution gives grey; any other resolution, or none at all, gives green.
    task.isClosed ->
        if (task.closed?.resolution == TaskResolution.Cancelled) Hue.Grey else Hue.Green

    // Waiting outranks status: an open Blocked task whose chat needs the user turns orange, not
    // amber.
    waitsYou -> Hue.Orange
    task.status == TaskStatus.Submitted -> Hue.Violet
    task.status == TaskStatus.InProgress -> Hue.Accent
    task.status == TaskStatus.Blocked -> Hue.Amber
    else -> Hue.Grey
}

/** Слово состояния задачи для строки и плашки. */
fun taskStateWords(
    task: TaskItem,
    waitsYou: Boolean = false,
): String = when {
    // Uses the same order as taskHue so the word and the colour agree; for example, a cancelled
    // task is grey and reads "отменена".
    task.isClosed ->
        if (task.closed?.resolution == TaskResolution.Cancelled) "отменена" else "закрыта · сделано"

    // Every other status falls back to its own word, including statuses that taskHue paints grey.
    waitsYou -> "ждёт вашего ответа"
    else -> task.status.word
}

/**
 * Значок задачи: свежее событие один раз прокручивает его пружиной
 * (если не включено уменьшение движения); дальше — обычный значок.
 */
@Composable
fun TaskRollTile(
    icon: ImageVector,
    hue: Hue,
    key: String,
    at: Long,
    size: Dp = 40.dp,
) {
    // Saved per key, so a tile rolls at most once for as long as its saved state survives,
    // including configuration changes.
    var played by rememberSaveable(key) { mutableStateOf(false) }
    // The event's age must fall within 0..120000 ms. An event 30 s old rolls, one 3 min old does
    // not, and a timestamp in the future gives a negative age and does not roll. Callers pass at =
    // 0 to disable the roll.
    val roll = !played && at > 0L &&
        System.currentTimeMillis() - at in 0..ROLL_FRESH_MS && !reduceMotion()
    // The start value is fixed at the first composition for this key: -1 when rolling, otherwise
    // 0, which draws the tile at rest.
    val turn = remember(key) { Animatable(if (roll) -1f else 0f) }
    // Setting played turns roll false, which restarts this effect once more. That run skips the
    // animation and only sets played again.
    LaunchedEffect(key, roll) {
        if (roll) {
            // A damping ratio of 0.5 overshoots past 0 before settling, which gives the wobble.
            turn.animateTo(0f, spring(dampingRatio = 0.50f, stiffness = 90f))
        }
        // This runs even when nothing rolled. A tile first shown without a roll therefore never
        // rolls later under the same key, even if `at` changes.
        played = true
    }
    IconTile(
        icon,
        hue,
        Modifier.graphicsLayer {
            // At turn = -1 the tile is rotated -320° and scaled to 0.6. At 0 it is upright at full
            // size.
            rotationZ = turn.value * 320f
            val k = 1f + turn.value * 0.4f
            scaleX = k
            scaleY = k
        },
        size = size,
    )
}

/** Полоса события задачи в ленте: значок, заголовок, название, строки и необязательный хвост. */
@Composable
fun TaskEventBand(
    icon: ImageVector,
    hue: Hue,
    head: String,
    title: String?,
    lines: List<String>,
    key: String,
    at: Long,
    onOpen: (() -> Unit)?,
    trailing: @Composable () -> Unit = {},
) {
    // The one hue tints both the background, blended 12% toward it, and the head text.
    val tint = hue.color()
    // The row is clickable only when onOpen is given, and the chevron below follows the same
    // condition.
    Row(
        Modifier
            .fillMaxWidth()
            .background(lerp(MaterialTheme.colorScheme.surfaceContainer, tint, 0.12f))
            .then(
                if (onOpen != null) Modifier.clickable(onClickLabel = "Открыть задачу", onClick = onOpen)
                else Modifier,
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TaskRollTile(icon, hue, key, at)
        Spacer(Modifier.width(12.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            AppText(
                head,
                color = tint,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
            )
            // A null or blank title adds no row.
            title?.takeIf { it.isNotBlank() }?.let {
                AppText(
                    it,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Blank entries are dropped, so callers may pass empty strings for missing facts.
            lines.filter { it.isNotBlank() }.forEach {
                AppText(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The trailing content sits between the text column and the chevron.
        trailing()
        if (onOpen != null) {
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Полоса начала задачи в чате: удалось ли начать и привязан ли чат к задаче. */
@Composable
fun TaskStartBand(item: ChatItem.SubAgent, failed: Boolean) {
    // Sub-agent items without task data render nothing.
    val start = item.task ?: return
    val book = LocalTasks.current
    // Looks the task up by id when there is one, otherwise by ref.
    val task = book.find(start.id ?: start.ref)
    val openTask = LocalOpenTask.current
    // The book's label wins over the start's shown label. When neither exists, `who` is empty and
    // the heads simply end earlier.
    val assignee = task?.label ?: start.shownLabel
    val who = assignee?.let { " · $it" } ?: ""
    // Failure outranks the link state. A null `linked` means the outcome is not known yet and
    // gives the grey "начинается" head.
    val (hue, head) = when {
        failed -> Hue.Red to "Задача не начата$who"
        start.linked == false -> Hue.Amber to "Чат начат, к задаче$who не привязан"
        start.linked == true -> Hue.Accent to "Задача начата$who"
        else -> Hue.Grey to "Задача начинается$who"
    }
    // Only a linked start passes its timestamp, so only a linked start can roll. All other starts
    // pass 0.
    TaskEventBand(
        icon = Icons.Outlined.Casino,
        hue = hue,
        head = head,
        title = task?.title ?: item.title,
        lines = listOfNotNull(
            task?.doneWhen?.let { "Готово, когда: $it" },
            task?.plane,
            // Предупреждение показывается, только если чат не привязан к задаче.
            "Прогон не записан — ассистент допишет его в историю сам."
                .takeIf { start.warning != null && start.linked == false },
        ),
        key = "start-${item.key}",
        at = if (start.linked == true) item.at else 0L,
        // Без известной задачи карточку не открыть.
        onOpen = openTask?.takeIf { task != null || start.id != null }
            ?.let { open -> { open(task?.id ?: start.id ?: start.ref) } },
    )
}

/** Плашка итога задачи в ленте: состояние приёмки, сводка работы и факты. */
@Composable
fun TaskEndPlate(
    item: ChatItem.Receipt,
) {
    // Receipts without task facts render nothing.
    val receipt = item.receipt
    val taskFacts = receipt.task ?: return
    val book = LocalTasks.current
    // Looks the task up by id when present, otherwise by the facts' label.
    val task = book.find(taskFacts.id ?: taskFacts.label)
    val openTask = LocalOpenTask.current
    // Cancellation is detected by comparing the resolution's id with the facts' resolution value.
    val cancelled = taskFacts.resolution == TaskResolution.Cancelled.id
    val state = receipt.state
    // Done splits into cancelled (grey) and accepted (green). Pending is grey, Failed is red, and
    // any other state gets the amber warning.
    val (icon, hue) = when (state) {
        Receipts.State.Done ->
            if (cancelled) Icons.Outlined.DoNotDisturbOn to Hue.Grey
            else Icons.Outlined.Verified to Hue.Green

        Receipts.State.Pending -> Icons.Outlined.Casino to Hue.Grey
        Receipts.State.Failed -> Icons.Outlined.ErrorOutline to Hue.Red
        else -> Icons.Outlined.WarningAmber to Hue.Amber
    }
    // `done` decides which summary line is shown, whether the doubt line appears and whether the
    // tile may roll.
    val done = receipt.state == Receipts.State.Done
    val lines = buildList {
        // A done receipt with a known task gets one joined line, with the run count included only
        // when above 0. If every part is null the line is empty and TaskEventBand drops it.
        if (done && task != null) {
            // Готова: затраченное время, число прогонов и плоскость одной строкой.
            add(
                listOfNotNull(
                    TaskWords.duration(TaskWords.spent(task, System.currentTimeMillis())),
                    task.runs.size.takeIf { it > 0 }?.let(TaskWords::runs),
                    task.plane,
                ).joinToString(" · "),
            )
        } else {
            // Otherwise only the plane recorded in the receipt facts is shown.
            taskFacts.plane?.let { add(it) }
        }
        // Первые факты приёмки; остальные — в карточке задачи.
        taskFacts.evidence.take(EVIDENCE_SHOWN).forEach { add("• $it") }
        // For example, five facts show three bullets followed by "и ещё 2".
        if (taskFacts.evidence.size > EVIDENCE_SHOWN) {
            add("и ещё ${taskFacts.evidence.size - EVIDENCE_SHOWN} — в карточке задачи")
        }
        // The doubt line is added only for receipts that are not done, and only when
        // Receipts.doubt returns text.
        if (!done) Receipts.doubt(receipt)?.let { add(it) }
    }
    // Merging descendants makes accessibility services read the plate as one node, announced by
    // the receipt headline.
    AgentSurface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) { contentDescription = Receipts.headline(receipt) },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The head is the receipt's status text, not the state word used elsewhere.
        val kindLabel = Receipts.status(receipt)
        TaskEventBand(
            icon = icon,
            hue = hue,
            head = kindLabel,
            title = task?.title ?: receipt.subject,
            lines = lines,
            key = "end-${item.key}",
            at = if (done) item.at else 0L,
            onOpen = openTask?.takeIf { taskFacts.id != null || task != null }?.let { open ->
                { open(task?.id ?: taskFacts.id!!) }
            },
            // Пока приёмка идёт — маленький спиннер.
            trailing = {
                if (receipt.state == Receipts.State.Pending) {
                    // The spinner is small enough to fit beside the chevron without widening the
                    // row.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 1.5.dp,
                    )
                }
            },
        )
    }
}


/** Строка задачи над чатом: номер, название и состояние; нажатие открывает карточку. */
@Composable
fun TaskLine(
    session: SessionInfo,
) {
    // Sessions whose metadata names no task render no line.
    val taskRef = TaskItem.ofChat(session.metadata) ?: return
    // The pair holds the task id used for lookup and opening, and the number used for the visible
    // label.
    val (id, n) = taskRef
    val book = LocalTasks.current
    val task = book.find(id)
    val openTask = LocalOpenTask.current
    // Ждёт ответа только открытая задача, чей чат ждёт человека.
    val waitsYou = task?.isClosed != true &&
        LocalChatStatus.current(session).status == ChatStatus.NeedsYou
    // An unknown task is grey and shows no state word, even when its chat is waiting.
    val hue = task?.let { taskHue(it, waitsYou) } ?: Hue.Grey
    val state = task?.let { taskStateWords(it, waitsYou) }
    // The label is built from the number alone, so it shows even when the book has no such task.
    val ref = TaskItem.label(n)
    // Clipping comes before the background and the tap handler, so both the fill and the ripple
    // follow the rounded shape. The 44 dp minimum height keeps the line tall enough to tap.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(cardColor())
            .then(if (openTask != null) Modifier.tapClickable { openTask(id) } else Modifier)
            .heightIn(min = 44.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .semantics(mergeDescendants = true) {
                // Missing parts are dropped before joining, so an unknown task is read as just
                // "Задача" plus its label.
                contentDescription =
                    listOfNotNull("Задача $ref", task?.title, state).joinToString(", ")
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(Icons.Outlined.Casino, hue, size = 28.dp)
        AppText(
            ref,
            Modifier.padding(start = 10.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // When the task is unknown, a generic word stands in for the title.
        AppText(
            task?.title?.let { " · $it" } ?: " · задача",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The state word takes the same hue as the icon.
        state?.let {
            AppText(
                it,
                Modifier.padding(start = 8.dp),
                color = hue.color(),
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Стрелка только там, где карточку можно открыть.
        if (openTask != null) {
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
