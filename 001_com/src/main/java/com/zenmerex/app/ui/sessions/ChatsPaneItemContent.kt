package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Row content for one session in the Chats list.
@Composable
private fun LazyItemScope.ChatsPaneItemContent(
    index: Int,
    items: List<Any>,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    pins: State<Map<String, Double>>,
    onNewChatIn: ((String, String) -> Unit)?,
    error: MutableState<String?>,
) {
    // Items in this list are assumed to be SessionInfo; any other type throws ClassCastException
    // here.
    val s = items[index] as SessionInfo
    val isSelected = false
    val pinned = pins.value.containsKey(s.id)
    val openSelf = remember(onOpen, s) { s.let { sess -> { onOpen(sess.id) } } }
    val pinAction: () -> Unit = remember(scope, client, s, pins) {
        s.let { sess ->
            {
                // Reads pins.value when tapped rather than when remembered, so the cached lambda
                // always toggles against the latest map.
                val was = pins.value.containsKey(sess.id)
                val draft = pins.value.toMutableMap()
                // The whole map is sent. A new pin's value is the current epoch milliseconds as a
                // Double.
                if (was) draft.remove(sess.id) else draft[sess.id] = System.currentTimeMillis().toDouble()
                scope.launch {
                    // Clears any earlier message so that only this attempt's failure shows.
                    error.value = null
                    try { client.updateSessionPins(draft) }
                    catch (e: Exception) { error.value = e.message ?: "failed to update pins" }
                }
            }
        }
    }
    val deleteAction: () -> Unit = remember(scope, s, client) { s.let { sess -> { scope.launch { deleteSession(client, sess, error) } } } }
    // Only offered when the session knows its machine and path.
    val newChatAction = if (onNewChatIn != null && s.machineId != null && s.path != null) {
        // These local copies give the closure non-null Strings.
        val mid = s.machineId; val p = s.path
        remember(onNewChatIn, s) { { onNewChatIn(mid, p) } }
    } else null
    val hideAction: () -> Unit = remember(scope, client, s) { s.let { sess -> { scope.launch { hideSession(client, sess, error) } } } }
    SessionRow(
        s,
        isSelected,
        pinned,
        false,
        openSelf,
        pinAction,
        deleteAction,
        newChatAction,
        hideAction,
    )
}
