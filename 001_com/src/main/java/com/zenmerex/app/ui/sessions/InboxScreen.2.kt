package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.GroupRow
import kotlinx.serialization.json.JsonObject

@Composable
private fun NewsTab(posts: List<InboxFeed.Item>, onOpen: (InboxFeed.Item) -> Unit, onSwitchOff: () -> Unit) {
    LazyColumn(
        Modifier
            .fillMaxSize()
            .testTag("inbox-news"),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        newsTabItems(posts, onOpen, onSwitchOff, this)
    }
}

private fun LazyListScope.feedGroup(
    title: String?,
    key: String,
    list: List<InboxFeed.Item>,
    sessions: Map<String, SessionInfo>,
    feed: InboxFeed,
    onOpen: (InboxFeed.Item) -> Unit,
    settings: JsonObject?,
    myId: String?,
    names: Map<String, String>,
    swipe: Boolean = true,
) {
    // An empty group returns before its header, so no title appears without rows.
    if (list.isEmpty()) return
    // The header key is prefixed with "h-" so it can sit beside this group's row keys. LazyColumn
    // rejects duplicate keys.
    if (title != null) item(key = "h-$key") { feedGroupHeader(title, list, this) }
    // Row keys come from feedGroupKey with the group key, so rows of different groups in one list
    // can be told apart.
    items(
        count = list.size,
        key = { idx -> feedGroupKey(key, idx, list[idx]) },
    ) { idx ->
        val f = list[idx]
        GroupRow(idx, list.size) {
            FeedGroupRow(
                swipe = swipe,
                feed = feed,
                f = f,
                sessions = sessions,
                settings = settings,
                myId = myId,
                names = names,
                onOpen = onOpen,
            )
        }
    }
}
