/*
 * Builds each session row of the list from the session at the given index. It titles the row from
 * the current profile id and the names map. The row is marked selected when its id equals current.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.people.PeopleChatRow

/** Row content for the sessions section of the assistants list: a [PeopleChatRow]
 *  titled by [OwnAssistants.chatTitle]. */
class SessionItemContent(
  private val items: List<SessionInfo>,
  private val client: HappierClient,
  private val prefs: AppPrefs,
  private val current: String?,
  private val onOpenChat: (String) -> Unit,
  private val me: State<People.Profile?>,
  private val names: State<Map<String, String>>,
  private val ownError: MutableState<String?>,
) {
  @Composable
  fun invoke(scope: LazyItemScope, i: Int) {
    val s = items[i]
    // myId stays null while me holds no profile, and it is passed to chatTitle unchanged.
    val myId = me.value?.id
    val title = OwnAssistants.chatTitle(s, myId, names.value)
    // onBusy writes whatever the row reports into the ownError state that was passed in, and a
    // click opens the chat by session id.
    PeopleChatRow(
      client = client,
      session = s,
      title = title,
      prefs = prefs,
      selected = s.id == current,
      onBusy = { ownError.value = it },
      onClick = { onOpenChat(s.id) },
    )
  }
}
