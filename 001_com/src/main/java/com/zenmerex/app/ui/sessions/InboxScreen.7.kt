package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun markAllRead(
    fresh: List<SessionInfo>,
    feed: InboxFeed,
    client: HappierClient,
    sessions: State<List<SessionInfo>>,
    scope: CoroutineScope,
    busy: MutableState<String>,
    error: MutableState<String>
) = run(scope, busy, error, "read-all") {
    readAll(fresh, feed, client, sessions)
}

private fun onTabSelected(chosen: MutableState<InboxModel.Tab>, it: InboxModel.Tab) {
    chosen.value = it
}

private fun channelOff(
    chosen: MutableState<InboxModel.Tab>,
    client: HappierClient,
    scope: CoroutineScope,
    busy: MutableState<String>,
    error: MutableState<String>
) {
    // The tab is reset to All before the disable request is started.
    chosen.value = InboxModel.Tab.All
    run(scope, busy, error, "channel-off") { disableChannel(client) }
}

private fun LazyListScope.emptyTabMessage(tab: InboxModel.Tab) = item {
    AppText(
        if (tab == InboxModel.Tab.All) "Ничего нового" else "В этой вкладке ничего нового",
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleMedium
    )
}

private fun LazyListScope.decisionsTitle(decisions: List<SessionInfo>) {
    item {
        GroupTitle(
            "Нужно ваше решение",
            decisions.sumOf { it.permissionRequests.size + heldMessages(it).size }
        )
    }
}

/**
 * The "d-" and "failure-" prefixes keep keys distinct when one session appears in both sections of
 * the same list.
 */
private val decisionKey = { s: SessionInfo -> "d-${s.id}" }

private fun LazyListScope.failuresTitle(view: InboxModel.TabView) = item {
    GroupTitle("Чаты со сбоем", view.failures.size)
}

private val failureKey = { i: Int, f: InboxModel.Failure -> "failure-${f.session.id}" }

private fun LazyListScope.earlierButton(showEarlier: MutableState<Boolean>, view: InboxModel.TabView) =
    item {
        // The lambda reads showEarlier at click time, so it is only rebuilt when the state object
        // itself changes.
        val toggle: () -> Unit = remember(showEarlier) {
            { showEarlier.value = !showEarlier.value }
        }
        TextButton(
            onClick = toggle,
            modifier = Modifier.padding(horizontal = 8.dp)
        ) {
            AppText(
                text = if (showEarlier.value) "Скрыть прежнее"
                else "Раньше · ${view.earlier.size}"
            )
        }
    }

// Shows 30 more earlier entries and asks the feed for older ones once the loaded list runs short.
private fun loadEarlier(
    view: InboxModel.TabView,
    scope: CoroutineScope,
    earlierShown: MutableState<Int>,
    hasOlder: State<Boolean>,
    feed: InboxFeed
) {
    earlierShown.value = earlierShown.value + 30
    // Example: 50 earlier entries loaded and 30 shown becomes 60 shown, so older ones are
    // requested. The counter grows first, so the check sees the new target. Without hasOlder, only
    // the local count grows.
    if (view.earlier.size < earlierShown.value && hasOlder.value) {
        scope.launch { feed.loadOlder() }
    }
}

private fun LazyListScope.loadMoreItem(
    earlierShown: MutableState<Int>,
    view: InboxModel.TabView,
    hasOlder: State<Boolean>,
    scope: CoroutineScope,
    feed: InboxFeed
) = item {
    // Keyed on every input, so a new view or feed gives a fresh lambda.
    val load: () -> Unit = remember(earlierShown, view, hasOlder, scope, feed) {
        { loadEarlier(view, scope, earlierShown, hasOlder, feed) }
    }
    TextButton(
        onClick = load,
        modifier = Modifier.padding(horizontal = 8.dp).testTag("inbox-more")
    ) { AppText("Показать ещё") }
}
