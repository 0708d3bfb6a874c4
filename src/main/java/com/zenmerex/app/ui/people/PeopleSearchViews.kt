package com.zenmerex.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleSearch
import com.zenmerex.app.core.search.SearchWords
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.highlightMarks
import com.zenmerex.app.ui.chat.highlightStyle
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** An observable message search for [query]: it waits for a two-character query, debounces a
 * changed query, re-runs on every newer index build ([PeopleSearch.version]) and keeps the
 * index deepening once per [MessageSearch.round]. */
@Composable
fun rememberMessageSearch(client: HappierClient, query: String): MessageSearch {
    // Kept across query changes, so state.of can tell a changed query, which is debounced, from a
    // larger page of the same query, which is not.
    val state = remember(client) { MessageSearch() }
    val search = client.peopleSearch
    val q = query.trim()
    val active = q.length >= 2
    // Warm the index up as soon as there is any query. Keyed on emptiness, so typing does not
    // re-fire the warm-up on every keystroke.
    LaunchedEffect(q.isNotEmpty()) { if (q.isNotEmpty()) search.prepare() }
    // A new query starts again from the first page.
    LaunchedEffect(q) { state.limit = 30 }
    // Keyed on limit as well as the query, so a larger page restarts the collection with the new
    // size, while a changed query also cancels the old run.
    LaunchedEffect(q, state.limit) {
        if (!active) {
            state.hits = emptyList()
            state.more = false
            // Recorded even when inactive, so the query that becomes active afterwards differs
            // from it and is debounced.
            state.of = q
            return@LaunchedEffect
        }
        // Debounce a changed query; a larger page of the same query runs at once.
        if (state.of != q) delay(150L)
        // Re-run on every newer index build, so a message that was still being fetched
        // appears without another keystroke.
        search.version.collect { ms ->
            try {
                state.hits = search.search(q, state.limit).hits
                // A full page means there may be more: with limit 30, 30 hits set more, and 29
                // hits clear it.
                state.more = state.hits.size >= state.limit
                // Set only after the hits, so messageResults never shows hits of an older query
                // under the current one.
                state.of = q
            } catch (e: CancellationException) {
                // Rethrown so that a restart for a new query or page stops the old run instead of
                // being caught below and blanking the hits.
                throw e
            } catch (e: Exception) {
                // A failed search shows nothing found.
                state.hits = emptyList()
                state.more = false
                state.of = q
            }
        }
    }
    // While a query is active, deepen the index once per round.
    LaunchedEffect(client, active, state.round) {
        // Each new round fires one more deepening. Dropping below two characters cancels a pass
        // that is still running.
        if (active) search.deepen()
    }
    return state
}

/** The message hits appended to the people search results: a header and one row per matched
 * message, then the foot with the search's status. Hits are shown only once they belong to the
 * current query, and only for chats that [chats] resolves. */
fun LazyListScope.messageResults(
    client: HappierClient,
    found: MessageSearch,
    query: String,
    chats: Map<String, SessionInfo>,
    myId: String?,
    names: Map<String, String>,
    today: Long,
    onOpen: (PeopleSearch.Hit) -> Unit,
) {
    val q = query.trim()
    if (q.length < 2) return
    // Hits of chats missing from [chats] are dropped, because each row looks its chat up with
    // getValue, which throws on a missing key.
    val hits = if (found.of == q) found.hits.filter { it.chat in chats }
        else emptyList()
    if (hits.isNotEmpty()) item(key = "messages-header") {
        AppText(
            text = "Сообщения",
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 14.dp, bottom = 6.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = nameStyle,
        )
    }
    // Keyed by chat and message id, so hits of different chats never share a key.
    items(hits, key = { "message-${it.chat}-${it.id}" }) { h ->
        MessageHitRow(client, h, chats.getValue(h.chat), myId, names, today, remember(onOpen, h) { { onOpen(h) } })
    }
    // The foot is always added. The nothing-found hint needs results for this exact query, so no
    // hint flashes while a new query is still debouncing.
    item(key = "messages-foot") { MessagesFoot(client, found, hits.isEmpty() && found.of == q) }
}

/** The tail under the message hits: loads the next page while there is more, shows the
 * deepening status, a retry when a deepening pass failed, and the nothing-found hint. */
@Composable
private fun MessagesFoot(client: HappierClient, found: MessageSearch, empty: Boolean) {
    val progress by client.peopleSearch.progress.collectAsState()
    // Keyed on the hit count, so each arriving page asks for one more page once the foot is
    // composed, that is, once the list reaches its end.
    if (found.more) LaunchedEffect(found.hits.size) { found.loadMore() }
    FoundMessagesFoot(
        working = when {
            // A page still loading outranks the deepening status.
            found.more -> "Загружаю ещё…"
            progress.running -> "Ищу в старых сообщениях…"
            else -> null
        },
        failed = progress.failed?.let { "Не все старые сообщения загрузились" },
        onRetry = { found.retry() },
        empty = empty,
    )
}

/** The foot of the found messages: a spinner row while [working], a note with a retry when
 * [failed], a note with an offer to go on when [paused], or the nothing-found hint when
 * [empty]. */
@Composable
fun FoundMessagesFoot(
    working: String?,
    failed: String?,
    onRetry: () -> Unit,
    empty: Boolean,
    paused: String? = null,
    onGoOn: () -> Unit = {},
) {
    /** A status note with a text button after it. */
    @Composable
    fun withButton(text: String, button: String, onClick: () -> Unit) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text = text,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onClick) { AppText(button) }
        }
    }

    when {
        // Only the first matching state shows: working, then failed, then paused, then empty.
        working != null -> Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            AppText(
                working,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        failed != null -> withButton(failed, "Повторить", onRetry)
        paused != null -> withButton(paused, "Искать дальше", onGoOn)
        // Nothing matched: say so instead of falling silent.
        empty -> PeopleHint("В сообщениях такого нет.", Modifier.padding(horizontal = 4.dp))
    }
}

@Composable
private fun MessageHitRow(
    client: HappierClient,
    h: PeopleSearch.Hit,
    s: SessionInfo,
    myId: String?,
    names: Map<String, String>,
    today: Long,
    onClick: () -> Unit,
) {
    val settings by client.accountSettings.collectAsState()
    val peer = remember(s.metadata, myId) { People.peerOf(s, myId) }
    val name = People.chatName(s, myId, names)
    val group = remember(s.metadata) { People.isGroup(s) }
    // Checked first for the author, so even your own messages in the saved thread show no author.
    val saved = People.isSaved(s, settings)
    // A hit opens with who wrote it: "Вы" for your own, a group's sender — its member name,
    // else its name in [names], else the message's own sender name — for anyone else's, and
    // nothing for a direct chat or the saved thread.
    val author = when {
        saved -> null
        h.mine -> "Вы"
        // A group sender's name is tried first from the chat's members, then from [names] by id,
        // then from the message itself. Blank names are skipped, and null means no prefix.
        group -> People.nameOf(People.members(s.metadata).firstOrNull { it.id == h.fromId }, names)
            ?: h.fromId?.let(names::get)?.takeIf(String::isNotBlank)
            ?: h.fromName?.takeIf(String::isNotBlank)
        else -> null
    }
    // The avatar is the chat's: its peer's for a direct chat, else the chat's own.
    FoundMessageRow(
        photo = { ChatAvatar(client, s, name, peer?.id ?: s.id, 54.dp) },
        title = name,
        at = h.at,
        today = today,
        author = author,
        snippet = h.snippet,
        onClick = onClick,
    )
}

/** The row of a found message in the chat list's row frame: photo slot, the title with a
 * right-aligned time, and a dim two-line snippet with the matches highlighted, led by the
 * [author]'s name when there is one. */
@Composable
fun FoundMessageRow(
    photo: @Composable () -> Unit,
    title: String,
    at: Long,
    today: Long,
    author: String?,
    snippet: SearchWords.Snippet,
    onClick: () -> Unit,
) {
    val ink = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Built once per snippet, author and palette. The author prefix goes before the highlighted
    // snippet; the marks index the snippet's own text.
    val mark = highlightStyle()
    // The palette colors are keys, so a theme change rebuilds the line with the new colors.
    val line = remember(snippet, author, ink, mark) {
        buildAnnotatedString {
            if (author != null) withStyle(SpanStyle(color = ink)) { append("$author: ") }
            // The marks are applied to snippet.text alone, so the author prefix does not shift
            // their offsets.
            append(highlightMarks(snippet.text, snippet.marks, mark))
        }
    }
    ChatRowFrame(
        Modifier.clickable(onClickLabel = "Открыть сообщение", onClick = onClick),
        photo,
        {
            // The weight lets a long title ellipsize while the time keeps its full width.
            AppText(
                text = title,
                modifier = Modifier.weight(1f),
                color = ink,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = nameStyle,
            )
            AppText(
                text = listTime(at, today),
                modifier = Modifier.padding(start = 6.dp),
                color = muted,
                maxLines = 1,
                style = timeStyle,
            )
        },
        {
            AppText(
                text = line,
                color = muted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = previewStyle,
            )
        },
    )
}
