package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

// List item builders used by the messages and chats panes of the search screen:
// group headers, search hit keys, the deeper-results button, and the chat rows.
@Composable
private fun LazyItemScope.GroupHeader(
  s: SessionInfo?,
  list: List<HappierClient.SearchHit>,
) {
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = 22.dp, end = 22.dp, top = 14.dp, bottom = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    AgentAvatar(s?.agent, 22.dp)
    Spacer(Modifier.width(8.dp))
    // The session may not be loaded yet, so the title falls back to a generic label.
    AppText(
      s?.title ?: "Чат",
      Modifier.weight(1f),
      style = MaterialTheme.typography.titleSmall,
      maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    // A lone hit shows no count.
    if (list.size > 1) {
      AppText(
        list.size.toString(),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

/**
 * Lazy list keys must be unique across the whole list, so the session id is included. Sequence
 * plus snippet hash keeps a hit's key stable when results are re-sorted.
 */
private fun hitKey(
  sid: String,
  i: Int,
  it: HappierClient.SearchHit,
): String = "m-" + sid + "-" + it.seq + "-" + it.snippet.hashCode()

@Composable
private fun LazyItemScope.DeeperButton(
  onDeep: (Boolean) -> Unit,
) {
  TextButton({ onDeep(true) }, Modifier.fillMaxWidth().padding(8.dp)) {
  }
}

private fun LazyListScope.MessageItems(
  grouped: List<Map.Entry<String, List<HappierClient.SearchHit>>>,
  deep: Boolean,
  sessions: State<Map<String, SessionInfo>>,
  onOpen: (String, Long) -> Unit,
  terms: List<String>,
  searching: MutableState<Boolean>,
  onDeep: (Boolean) -> Unit,
) {
  for ((sid, list) in grouped) {
    val s = sessions.value[sid]
    // Client-side top-5 per session
    val shownList = list.take(5)
    // The header gets the full list, not shownList, so its count is the total. With 8 hits, the
    // header shows "8" and only 5 rows follow.
    item(key = "g-$sid") { GroupHeader(s, list) }
    itemsIndexed(
      shownList,
      key = { i, it -> hitKey(sid, i, it) },
    ) { i, hit ->
    }
  }
  // Offered only before a deep search and while no search is running.
  if (!deep && !searching.value) {
    item(key = "deeper") {
      DeeperButton(onDeep)
    }
  }
  if (searching.value) item {
  }
}

/**
 * Keying by id keeps a row's state with its session when the list reorders.
 */
private fun sessionKey(it: SessionInfo): Any = it.id

private fun LazyListScope.ChatItems(
  shown: List<SessionInfo>,
  onOpen: (String) -> Unit,
  scope: CoroutineScope,
  client: HappierClient,
  pins: State<Map<String, Long>>,
  onNewChatIn: (String, String) -> Unit,
  error: MutableState<String?>,
) {
  items(shown, key = { sessionKey(it) }) { s ->
  }
}
