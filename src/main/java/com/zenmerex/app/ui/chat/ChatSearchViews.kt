/*
 * Draws in-chat search in three places: a lazy-list extension that adds a header, found-message
 * rows and a footer; a bar with a counter and arrows for moving between hits; and a full-screen
 * list built on the same extension. All three read ChatSearch.State from the engine. They show
 * hits only when state.query equals the trimmed typed text, so results left over from an earlier
 * query stay hidden. The footer drives paging by asking the engine for more while it is idle.
 * Picking a hit in any place calls ui.show first and then onShow.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.search.SearchWords
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.people.FoundMessageRow
import com.zenmerex.app.ui.people.FoundMessagesFoot
import com.zenmerex.app.ui.people.SearchPill

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Слова поиска для подсветки найденного. */
val LocalFoundWords: ProvidableCompositionLocal<List<SearchWords.Term>?> = compositionLocalOf { null }

/** Совпадения поиска в ленте: заголовок, строки найденных сообщений и подвал с состоянием поиска. */
fun LazyListScope.chatSearchResults(
    state: ChatSearch.State,
    query: String,
    engine: ChatSearch,
    look: (ChatSearch.Hit) -> FoundLook,
    onOpen: (ChatSearch.Hit) -> Unit,
    keyPrefix: String = "found",
) {
    // Trimming happens before the length check. A query of " a " becomes "a" and adds nothing at
    // all, not even the footer.
    val q = query.trim()
    if (q.length < 2) return
    // If the state still belongs to another query, it is treated as having no hits, so rows from
    // the previous query never show under the new text.
    val hits = if (state.query == q) state.hits else emptyList()
    if (hits.isNotEmpty()) {
        // The header appears only when there is at least one row under it.
        item(key = "$keyPrefix-header") {
            AppText(
                text = "Сообщения",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // keyPrefix keeps these keys apart from other items in the same LazyColumn. Hit keys must be
    // unique, or LazyColumn will reject duplicate keys.
    items(hits.size, key = { keyPrefix + "-" + hits[it].key }) { i ->
        val h = hits[i]
        val l = look(h)
        // The time is taken once per row and kept across recompositions. It is passed as the
        // "today" reference for formatting h.at.
        val now = remember { System.currentTimeMillis() }
        FoundMessageRow(photo = l.photo, title = l.title, at = h.at, today = now,
            author = l.author, snippet = h.snippet, onClick = remember(onOpen, h) { { onOpen(h) } })
    }
    // The footer is emitted even with zero hits, because it is what starts deeper searching and
    // reports progress, emptiness, pause and errors.
    item(key = "$keyPrefix-foot") { ChatSearchFoot(state, q, engine, hits.isEmpty()) }
}

@Composable
private fun ChatSearchFoot(state: ChatSearch.State, q: String, engine: ChatSearch, empty: Boolean) {
    val mine = state.query == q
    // Пока поиск не идёт, не закончен, не на паузе и без ошибки — сами ищем глубже.
    if (mine && !state.running && !state.done && !state.paused && state.error == null) {
        // The effect is keyed on the hit count. Each batch of new hits that leaves the engine idle
        // launches another more(). If the state is idle and the count does not change, the effect
        // is not started again.
        LaunchedEffect(state.hits.size) { engine.more() }
    }
    // The formatter is created once per footer composition and writes Russian day, month-name and
    // year text.
    val day = remember { SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")) }
    // reachedAt is read as epoch milliseconds through Date. When it is null the suffix is empty.
    val far = state.reachedAt?.let { " · до ${day.format(Date(it))}" } ?: ""
    // Progress shows whenever the state is not ours or is running. The date suffix is added only
    // for our own query, because another query's reachedAt does not apply here.
    FoundMessagesFoot(
        working = if (mine && !state.running) null else "Ищу в старых сообщениях…" + (if (mine) far else ""),
        failed = if (state.error != null && mine) "Не все старые сообщения прочитались" else null,
        onRetry = remember(engine) { engine::retry },
        empty = mine && empty && state.done,
        paused = if (mine && state.paused) "Просмотрено" + far else null,
        onGoOn = remember(engine) { engine::goOn },
    )
}

/** Плашка поиска в чате: кнопка закрытия, пилюля ввода, «N из M», стрелки между совпадениями
 * и кнопка списка совпадений. */
@Composable
fun ChatSearchBar(
    ui: ChatSearchUi,
    onShow: (ChatSearch.Hit) -> Unit,
    onClose: () -> Unit,
) {
    val state by ui.engine.state.collectAsState()
    val focus = remember { FocusRequester() }
    LaunchedEffect(ui.open) {
        // Focus is requested only when the bar opens with no hit selected. runCatching absorbs the
        // exception requestFocus throws if the requester is not yet attached.
        if (ui.open && ui.current == null) runCatching { focus.requestFocus() }
    }
    // System back closes the search, the same as the arrow button.
    BackHandler { onClose() }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp)
            .testTag("chat-search-bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClose, content = {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
        })
        // Remembering on ui keeps the method reference stable, so SearchPill is not recomposed on
        // every bar recomposition.
        SearchPill(text = ui.text, onTextChange = remember(ui) { ui::type }, placeholder = "Поиск в чате",
            modifier = Modifier.weight(1f).focusRequester(focus))
        // This uses the same stale-query rule as chatSearchResults, so the counter never indexes
        // hits from another query.
        val hits = if (state.query == ui.text.trim()) state.hits else emptyList()
        // at is -1 when nothing is selected or the selected hit is not among the current hits.
        val at = ui.current?.let { c -> hits.indexOfFirst { it.key == c.key } } ?: -1
        if (ui.current != null) {
            AppText(
                text = if (at >= 0) "${at + 1} из ${hits.size}" + (if (state.done) "" else "+") else "",
                modifier = Modifier.padding(horizontal = 6.dp).widthIn(min = 40.dp),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Вниз — к более старому; на конце загруженного — искать глубже.
            val older = hits.getOrNull(at + 1)
            // On the last loaded hit, before the search is done, this button stays enabled and
            // asks the engine for more instead of moving.
            IconButton(
                onClick = remember(older, ui, onShow) {
                    {
                        if (older != null) {
                            ui.show(older); onShow(older)
                        } else ui.engine.more()
                    }
                },
                enabled = at >= 0 && (older != null || !state.done),
                content = { Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null) },
            )
            // At the first hit, at = 0, getOrNull(-1) gives null, which disables the up arrow.
            val newer = hits.getOrNull(at - 1)
            IconButton(
                onClick = remember(newer, ui, onShow) {
                    {
                        if (newer != null) {
                            ui.show(newer); onShow(newer)
                        }
                    }
                },
                enabled = newer != null,
                content = { Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = null) },
            )
            // Показать или скрыть список совпадений.
            IconButton(
                onClick = remember(ui) { { ui.listShown = !ui.listShown } },
                content = {
                    Icon(
                        Icons.AutoMirrored.Outlined.List,
                        contentDescription = if (ui.listShown) "Скрыть список совпадений" else "Список совпадений",
                    )
                },
            )
        }
    }
}

/** Список совпадений под плашкой поиска; выбранное совпадение передаётся в ui.show и onShow. */
@Composable
fun ChatSearchList(
    ui: ChatSearchUi,
    look: (ChatSearch.Hit) -> FoundLook,
    onShow: (ChatSearch.Hit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 2-character threshold matches chatSearchResults. Without this check, the Box would cover
    // the chat with an empty list.
    if (!ui.open || !ui.listShown || ui.text.trim().length < 2) return
    val state by ui.engine.state.collectAsState()
    // The scroll position is kept across recompositions while the list stays shown.
    val list = rememberLazyListState()
    Box(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
        .testTag("chat-search-list")) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = list) {
            // Here onOpen calls ui.show before onShow, the same order the arrow buttons use.
            chatSearchResults(state, ui.text, ui.engine, look,
                onOpen = { h -> ui.show(h); onShow(h) })
        }
    }
}
