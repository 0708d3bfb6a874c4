/*
 * Renders two group-member views: a compact mention candidate list and a modal card for a single
 * member. MentionList is stateless about the choice: the caller owns the highlighted index and
 * receives taps through onPick, while the list only scrolls to keep that index in view. MemberCard
 * pulls data from HappierClient in three ways: it reports the shown member once per id, loads the
 * friend list to decide whether a chat button appears, and collects a shared descriptions map.
 * Both views resolve display names through People.nameOf and fall back to the raw username.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import kotlinx.coroutines.launch

/**
 * Sets the list's height cap as a whole number of rows: 5 × 52 = 260.dp.
 */
internal val MentionRowHeight = 52.dp

/**
 * Список кандидатов для упоминания. Подсветку [selected] задаёт вызывающий,
 * выбор уходит наверх по [onPick]. Держит выделенную строку в видимости;
 * по высоте список не больше пяти строк.
 */
@Composable
internal fun MentionList(
    candidates: List<People.Member>,
    selected: Int,
    names: Map<String, String>,
    onPick: (People.Member) -> Unit,
    modifier: Modifier = Modifier
) {
    // Scroll state shared by the effect below and the LazyColumn, so the effect can move the
    // visible window.
    val state = rememberLazyListState()
    // Прокручиваем так, чтобы над выделенной строкой оставалось до двух строк.
    LaunchedEffect(selected) {
        // Keyed only on selected, so it reruns whenever the highlight moves. For example, selected
        // = 4 scrolls to item 2 and leaves rows 2 and 3 above it. selected = 1 gives maxOf(0, -1)
        // = 0. An index outside candidates, such as -1, skips scrolling entirely.
        if (selected in candidates.indices) state.animateScrollToItem(maxOf(0, selected - 2))
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            // Подпись списка для скринридера.
            .semantics { contentDescription = "Участники группы" },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp
    ) {
        LazyColumn(modifier = Modifier.heightIn(max = MentionRowHeight * 5), state = state) {
            // Items are keyed by member id, so ids must be unique within candidates because
            // Compose lazy lists reject duplicate keys. The index is used only to compare against
            // selected.
            itemsIndexed(candidates, key = { _, m -> m.id }) { index, member ->
                val name = People.nameOf(member, names) ?: member.username
                // clickable and background come before padding, so the tap area and the highlight
                // cover the row's padding as well.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(member) }
                        // Аватар и имя скринридер читает одним узлом.
                        .semantics(mergeDescendants = true) { this.selected = index == selected }
                        .background(if (index == selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PersonAvatar(name, member.id, 32.dp)
                    Spacer(Modifier.width(10.dp))
                    AppText(
                        "@$name",
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        softWrap = false,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Подробная карточка участника группы — модалка с аватаром, именем, типом
 * сущности и (для агента) его `description` из метаданных.
 */
@Composable
internal fun MemberCard(
    client: HappierClient,
    member: People.Member,
    names: Map<String, String>,
    myId: String?,
    onOpenChat: ((sessionId: String) -> Unit)?,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Сообщаем Happier о показанном участнике — кроме себя.
    val id = member.id
    // Runs once per member id; the member is skipped when it is the current user. A null myId
    // never matches, so every member is reported in that case.
    LaunchedEffect(id) { if (member.id != myId) client.noteGone(listOf(id)) }

    // Быстрый вход в личку — только для друга.
    var friend by remember(member.id) { mutableStateOf<People.Person?>(null) }
    // Not keyed to the member, so it persists across member changes; it disables the button while
    // a chat request is in flight to block repeated taps.
    var busy by remember { mutableStateOf(false) }
    // Does the lookup only when a chat callback exists and the member is not the current user. Any
    // failure leaves friend null, so no button appears.
    LaunchedEffect(member.id) {
        if (onOpenChat != null && member.id != myId) {
            // Ошибки гасим: без кнопки карточка всё равно полезна.
            runCatching { client.friends() }.onSuccess { all ->
                friend = all.firstOrNull { it.id == member.id && it.relation == People.Relation.Friend }
            }
        }
    }

    // When nameOf yields null, falls back to the username, the same rule MentionList uses.
    val name = People.nameOf(member, names) ?: member.username
    AdaptiveSheet(onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PersonAvatar(name, member.id, 84.dp)
            Spacer(Modifier.heightIn(min = 12.dp))
            AppText(
                name,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            memberLine(member, myId)?.let {
                AppText(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // Shows the handle only for assistants and only when the username is non-blank.
            if (member.username.isNotBlank() && member.assistant) {
                AppText("@${member.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Описание показываем только у агента.
            val descriptions by client.descriptions.collectAsState()
            // descriptions is observed state, so the card recomposes when the map updates. takeIf
            // drops any description belonging to a non-assistant.
            descriptions[member.id]?.takeIf { member.assistant }?.let {
                AppText(
                    it,
                    modifier = Modifier.padding(top = 12.dp),
                    textAlign = TextAlign.Center
                )
            }

            // Copies the delegated var into a local val so it can be smart-cast to non-null and
            // passed to peopleChat.
            val contact = friend
            if (contact != null && onOpenChat != null) {
                Spacer(Modifier.heightIn(min = 16.dp))
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // On success, dismisses the sheet before handing the chat id to
                            // onOpenChat. On failure, the sheet stays open. busy is reset in
                            // either case, because runCatching never rethrows.
                            runCatching { client.peopleChat(contact) }
                                .onSuccess { chat ->
                                    onDismiss()
                                    onOpenChat(chat)
                                }
                            busy = false
                        }
                    },
                    enabled = !busy
                ) { AppText("Открыть чат") }
            }
            // Bottom spacing below the last item, whether that is the button or the text.
            Spacer(Modifier.heightIn(min = 8.dp))
        }
    }
}
