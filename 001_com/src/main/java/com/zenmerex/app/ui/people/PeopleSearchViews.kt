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
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.highlightMarks
import com.zenmerex.app.ui.chat.highlightStyle
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton

import kotlinx.coroutines.delay

/**
 * Keeps the message search results for [query], re-running the search when the query, the page
 * limit or the search version changes, and searching deeper while the query is long enough.
 */
@Composable
fun rememberMessageSearch(client: HappierClient, query: String): MessageSearch {
    // Remember the message search state for this client
    val state = remember(client) { MessageSearch() }
    val search = client.peopleSearch
    val q = query.trim()
    // This threshold must match the length check in messageResults.
    val active = q.length >= 2
    
    val hasText = q.isNotEmpty()
    LaunchedEffect(hasText) {
        // Prepare the search once there is any query text
        if (hasText) {
            search.prepare()
        }
    }
    // A new query starts again from the first 30 hits. If the limit was larger, this change also
    // restarts the search effect below.
    LaunchedEffect(q) {
        // Reset the search result limit whenever the query changes
        state.limit = 30
    }
    LaunchedEffect(q, state.limit) {
        // Run the search whenever the query or the limit changes
        if (!active) {
            // If query is too short, clear any results
            state.hits = emptyList()
            state.more = false
            // Marking the short query as the current one means the next query of two or more
            // characters counts as changed and is debounced.
            state.of = q
            return@LaunchedEffect
        }
        // Only a changed query is debounced. A raised limit for the same query (loading more)
        // searches at once.
        if (state.of != q) {
            // Debounce a new query so typing doesn't search on every keystroke
            delay(150L)
        }
        // Collecting lasts until q or the limit changes, which cancels this effect. A failed
        // search keeps the previous hits and leaves state.of unchanged.
        search.version.collect {
            // Re-run the search on every search version and keep the hits when it succeeds
            runCatching { search.search(q, state.limit) }.onSuccess {
                r ->
                state.hits = r.hits
                state.more = r.more
                state.of = q
            }
            // Pause briefly when versions change in quick succession
            delay(250L)
        }
    }
    LaunchedEffect(client, active, state.round) {
        // Search deeper while the query is active
        if (active) {
            search.deepen()
        }
    }
    return state
}

/**
 * Adds the message matches for [query] to the list: a header when there are hits, one row per hit
 * in a known chat, and a footer that loads further pages or reports the search state. Adds nothing
 * for queries shorter than two characters.
 */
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
    // Hits count only when they were produced for this exact trimmed query. Otherwise the previous
    // query's results would flash while the new search is still debouncing or running.
    val hits = if (found.of == q) {
        // Hits whose chat is not in [chats] are dropped here, which lets the rows below use
        // getValue without a missing key throwing.
        found.hits.filter { chats.containsKey(it.chat) }
    } else {
        // An outdated result of an old query, the one we are looking for has not appeared yet, we must not flash it
        emptyList<PeopleSearch.Hit>()
    }
    if (hits.isNotEmpty()) {
        item(key = "messages-header") {
            // Heading of the message section
        }
    }
    items(
        hits.size,
        key = { i -> "message-${hits[i].chat}-${hits[i].id}" },
    ) { index ->
        val h = hits[index]
        // Remembering the lambda keeps the row's click handler stable across recompositions of the
        // same hit.
        val onClick = remember(onOpen, h) { { onOpen(h) } }
        // getValue cannot fail because of the filter above.
        MessageHitRow(client, h, chats.getValue(h.chat), myId, names, today, onClick)
    }
    item(key = "messages-foot") {
        // Report "empty" only for a finished result of the current query. A stale result may also
        // be empty, but it does not mean nothing matched.
        MessagesFoot(client, found, hits.isEmpty() && found.of == q)
    }
}

/**
 * Footer of the message section: loads the next page while more remain, shows a spinner while
 * loading or searching, offers a retry when loading failed, and says so when nothing matched.
 */
@Composable
private fun MessagesFoot(client: HappierClient, found: MessageSearch, empty: Boolean) {
    val progress by client.peopleSearch.progress.collectAsState()
    if (found.more) {
        // Each time the hit count changes while more remain, load the next page
        LaunchedEffect(found.hits.size) { found.loadMore() }
    }
    // The retry row and the "not found" hint appear only after loading and searching have both
    // stopped. Otherwise the spinner shows.
    if (!found.more && !progress.running) {
        // Nothing more to load and no search running
        if (progress.failed != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                AppText(
                    text = "Не все старые сообщения загрузились",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = { found.retry() }) { AppText("Повторить") }
            }
        } else if (empty) {
            PeopleHint("В сообщениях такого нет.", Modifier.padding(horizontal = 4.dp))
        }
    } else {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Spinner while more pages load or the search is still running
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            AppText(
                text = if (found.more) "Загружаю ещё…" else "Ищу в старых сообщениях…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One message hit laid out like a chat row (`ChatRowFrame`): the chat avatar, a one-line head with
 * the chat name and the message time, and up to two lines of the highlighted snippet, prefixed
 * with its author where one is shown.
 */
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
    val metadata = s.metadata
    // The peer and the group flag only change with the chat metadata
    val peer = remember(metadata, myId) { People.peerOf(s, myId) }
    val name = People.chatName(s, myId, names)
    val group = remember(metadata) { People.isGroup(s) }
    val saved = People.isSaved(s, settings)

    // Author prefix: none in Saved, «Вы» for own messages, the sender's name in groups,
    // none in one-to-one chats.
    val author = when {
        saved -> null
        h.mine -> "Вы"
        // A group author falls back from the member list, to the names map, to the name carried by
        // the hit, skipping blank names.
        group -> People.nameOf(People.members(s.metadata).find { p -> p.id == h.fromId }, names)
            ?: h.fromId?.let(names::get)?.takeIf { n -> n.isNotBlank() }
            ?: h.fromName?.takeIf { f -> f.isNotBlank() }
        else -> null
    }
    val ink = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val mark = highlightStyle()
    // The snippet is rebuilt only when its text, author or styles change.
    val line = remember(h.snippet, author, mark, ink) {
        buildAnnotatedString {
            // Only the author prefix takes the primary ink; the rest of the line stays muted.
            if (author != null) withStyle(SpanStyle(color = ink)) { append("$author: ") }
            append(highlightMarks(h.snippet.text, h.snippet.marks, mark))
        }
    }

    ChatRowFrame(
        modifier = Modifier.clickable(
            onClickLabel = "Открыть сообщение",
            onClick = onClick,
        ),
        avatar = { ChatAvatar(client, s, name, peer?.id ?: s.id, 54.dp) },
        head = {
            AppText(
                text = name,
                modifier = Modifier.weight(1f),
                color = ink,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = nameStyle,
            )
            AppText(
                text = listTime(h.at, today),
                modifier = Modifier.padding(start = 6.dp),
                color = muted,
                maxLines = 1,
                style = timeStyle,
            )
        },
    ) {
        AppText(
            text = line,
            color = muted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = previewStyle,
        )
    }
}
