package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.TextButton

/** Вкладка «Новости»: пункты ленты, самые новые сверху, и кнопка отключения вкладки в конце списка. */
@Composable
private fun NewsTab(
    posts: List<InboxFeed.Item>,
    onOpen: (InboxFeed.Item) -> Unit,
    onSwitchOff: () -> Unit,
) {
    LazyColumn {
        // Ids are Strings, so the sort is lexicographic: "9" lands above "10". Keys must be
        // unique, so duplicate ids, or an id "off" that would match the footer key, are not
        // allowed.
        items(posts.sortedByDescending { it.id }, key = { "news-" + it.id }) { post ->
            Text(post.id, Modifier.fillMaxWidth().clickable { onOpen(post) }.padding(8.dp))
        }
        // The switch-off button always comes last, even when there are no posts.
        item(key = "news-off") {
            TextButton(onSwitchOff, Modifier.padding(8.dp, 8.dp)) { Text("Отключить новости") }
        }
    }
}

@Composable
private fun feedGroupHeader(title: String, list: List<InboxFeed.Item>) {
    GroupTitle(title, list.size)
}

/**
 * The index is ignored: key "done" and id "42" give "done-42".
 */
private fun feedGroupKey(key: String, index: Int, item: InboxFeed.Item): Any =
    "$key-${item.id}"

/** Имя чата, от которого пришло решение; без имени — «другой чат». */
private fun decisionCardName(hold: PeerHolds.Hold): String =
    hold.fromName ?: "другой чат"

/** Обработчик решения по карточке; ничего не делает. */
private fun decisionCardIgnore(hold: PeerHolds.Hold, escalate: Boolean) {
}
