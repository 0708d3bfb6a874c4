package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Content of the inbox list for one tab: decisions, failures, the feed groups and the collapsible "earlier" section.
private fun LazyListScope.inboxTabContent(
    view: InboxModel.TabView,
    decisions: List<SessionInfo>,
    feed: InboxFeed,
    openItem: (String) -> Unit,
    tab: InboxModel.Tab,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    busy: MutableState<Boolean>,
    settings: State<JsonObject>,
    error: MutableState<String?>,
    failureStore: InboxFailures,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    showEarlier: MutableState<Boolean>,
    earlierShown: MutableState<Int>,
    hasOlder: State<Boolean>,
) {
    // The placeholder only says nothing is new; decisions, failures and earlier items can still
    // render after it.
    if (!view.hasNew) {
        item(key = "nothing-new") {
            Text(when (tab) {
                InboxModel.Tab.Ai -> "Ассистенты пока молчат, люди — тоже. Когда появятся решения — они будут первыми."
                InboxModel.Tab.People -> "Пока никто не пишет. Когда кто-то напишет — он будет первым."
                else -> "Пусто. Когда появится что-то новое — ты узнаешь первым."
            }, Modifier
                .padding(vertical = 4.dp)
                , style = Ds.B15, color = Ds.inkSecondary)
        }
    }
    if (decisions.isNotEmpty()) {
        item(key = "h-dec") {
            Text("НУЖНО РЕШЕНИЕ", Modifier
                .padding(top = 4.dp, bottom = 2.dp)
                , style = Ds.Cap10, color = AlarmDeep, fontWeight = FontWeight.SemiBold)
        }
        // The "d-" prefix keeps decision keys apart from the fixed keys and other sections in the
        // same list.
        items(decisions, key = { "d-${it.sessionFullId}" }) { session ->
            DecisionRow(session, onOpen, scope, client, feed, sessions, busy, settings, error)
        }
    }
    if (view.failures.isNotEmpty()) {
        item(key = "h-failures") {
            // The count is failuresNew, so it can be smaller than the number of rows listed below.
            Text("ПРОБЛЕМЫ (${view.failuresNew})", Modifier
                .padding(top = 4.dp, bottom = 2.dp)
                , style = Ds.Cap10, color = ErrDeep, fontWeight = FontWeight.SemiBold)
        }
        // Appending the index keeps keys unique even if two failures share an id, since a lazy
        // list rejects duplicate keys. The cost is that a row's key changes when rows above it are
        // removed.
        itemsIndexed(view.failures, key = { i, f -> "f-${f.id}-$i" }) { index, failure ->
            FailureRow(index, failure, view, onOpen, failureStore, settings)
        }
    }
    feedGroup("От ассистентов", "a", view.assistants, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    feedGroup("От людей", "p", view.people, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    feedGroup("Агенты", "g", view.agents, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    feedGroup("Расписания", "sch", view.schedules, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    feedGroup("Компьютер и приложение", "s", view.system, sessions.value, feed, openItem, settings.value,
        me.value?.id, names.value)
    if (view.earlier.isNotEmpty()) {
        item(key = "h-old") {
            // Collapsing does not reset earlierShown, so reopening shows the same number of items
            // as before.
            TextButton(onClick = { showEarlier.value = !showEarlier.value }, Modifier
                .padding(top = 4.dp)
                ) {
                // Both labels count the whole earlier list, not only the items currently shown.
                Text(if (showEarlier.value) "▾ скрыть старые (${view.earlier.size})" else "▸ старые — просмотренные и тихие (${view.earlier.size})")
            }
        }
        if (showEarlier.value) {
            // take() returns every item when earlierShown exceeds the list size; a negative value
            // would throw.
            feedGroup(null, "o", view.earlier.take(earlierShown.value), sessions.value, feed, openItem,
                settings.value, me.value?.id, names.value, false)
            // More can be shown either from what is already loaded or by fetching older items.
            if (view.earlier.size > earlierShown.value || hasOlder.value) {
                item(key = "more") {
                    EarlierMoreButton(earlierShown, view, hasOlder, scope, feed)
                }
            }
        }
    }
}
