package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

// The inbox screen's content: the "Входящие" title bar, the tab switcher, and a list per tab.
@Composable
private fun InboxScreenContent(
    model: InboxModel,
    tabsInMenu: Boolean,
    tab: InboxModel.Tab,
    chosen: MutableState<InboxModel.Tab>,
    view: InboxModel.TabView,
    openItem: (NewsItem) -> Unit,
    decisions: List<ActionRequest>,
    settings: State<*>,
    onOpen: (StoredSession) -> Unit,
    feed: InboxFeed,
    sessions: State<List<StoredSession>>,
    failureStore: InboxFailures,
    me: State<Int?>,
    names: State<Map<Int, String>>,
    showEarlier: MutableState<Boolean>,
    earlierShown: MutableState<Boolean>,
    hasOlder: State<Boolean>,
    onBack: () -> Unit,
    fresh: List<NewsItem>,
    scope: CoroutineScope,
    client: HappierClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The status bar and navigation bar insets keep the title bar and the list out from under the
    // system bars.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title bar: back on the left, and, when there are fresh items, a button for them on the right.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onBack) { BackIcon(24.dp) }
            // The title takes all leftover width, which pushes the "Прочитано" button to the right
            // edge.
            AppText("Входящие", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (fresh.isNotEmpty()) {
                // The button is shown only while fresh has items, so onFreshClick never gets an
                // empty list from here.
                TextButton({ onFreshClick(fresh, feed, client, sessions, scope, busy, error) }) {
                    AppText("Прочитано", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                }
            }
        }

        // The error notice; tapping it dismisses it.
        error.value?.let { message ->
            Box(
                Modifier.padding(horizontal = 16.dp).clickable { error.value = null },
                contentAlignment = Alignment.TopStart,
            ) { Notice(message, true) }
        }

        // The tab switcher, with the count on each tab that has any.
        if (!model.isEmpty && !tabsInMenu) {
            // When tabsInMenu is true this switcher is not drawn here, though the chosen tab still
            // decides what shows below.
            SegmentedControl(
                options = model.tabs.map { t ->
                    val n = model.count(t)
                    // A tab with items gets its count after the title, e.g. a count of 3 gives
                    // "<title> 3". A count of zero leaves the title bare.
                    t to if (n > 0) "${t.title} $n" else t.title
                },
                selected = tab,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("inbox-tabs"),
                44.dp,
                onSelected = { t -> onTabSelected(chosen, t) },
            )
        }

        // An empty model replaces everything below the title bar with this placeholder. The tab
        // switcher above is already skipped by the same check, so no tabs show without items.
        if (model.isEmpty) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Outlined.Inbox,
                        null,
                        Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.size(8.dp))
                    AppText("Ничего нового", style = MaterialTheme.typography.titleMedium)
                    AppText(
                        "Здесь будет всё, о чём сообщают уведомления: вопросы агентов, ответы ассистентов, сообщения людей и сбои",
                        Modifier.padding(horizontal = 32.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Returning here keeps the news tab and the list from composing over the placeholder.
            return@Column
        }

        // The news tab shows the current and the earlier news together.
        if (tab == InboxModel.Tab.News) {
            // The news tab gets the current news followed by the earlier news in one list. The
            // showEarlier, earlierShown and hasOlder states only reach the other tabs.
            NewsTab(view.news + view.earlier, openItem) { onNewsAction(chosen, client, scope, busy, error) }
            // Without this return the LazyColumn below would also compose under the news tab.
            return@Column
        }

        // The bottom padding lets the last row scroll clear of the screen edge.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            inboxListContent(
                view = view,
                decisions = decisions,
                feed = feed,
                openItem = openItem,
                tab = tab,
                onOpen = onOpen,
                scope = scope,
                client = client,
                sessions = sessions,
                busy = busy,
                settings = settings,
                error = error,
                failureStore = failureStore,
                me = me,
                names = names,
                showEarlier = showEarlier,
                earlierShown = earlierShown,
                hasOlder = hasOlder,
            )
        }
    }
}
