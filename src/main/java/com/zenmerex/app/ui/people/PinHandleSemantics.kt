/*
 * Builds the accessibility semantics for one pinned chat's drag handle. It reads the profile and
 * names states each time it is applied, so the description uses their current values. The up and
 * down actions it creates share the same pin list, index, scope, client, error and pinReset state.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

// Semantics of the pin drag handle: description plus move up/down actions where possible.
internal class PinHandleSemantics(private val s: SessionInfo, private val pinIndex: Int, private val orderedPins: List<String>, private val me: State<People.Profile?>, private val names: State<Map<String, String>>, private val scope: CoroutineScope, private val client: HappierClient, private val error: MutableState<String?>, private val pinReset: MutableIntState) :
  (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(semantics: SemanticsPropertyReceiver) {
    val receiver = semantics
    run {
      // The chat name comes from People.chatName with the current user's id, which is null while
      // no profile is loaded.
      receiver.contentDescription = "Перетащить «${People.chatName(s, me.value?.id, names.value)}»"
    }
    run {
      // Pins at either end get one action. Index 0 has no "Выше" and the last index has no "Ниже",
      // so a single pin, where lastIndex is 0, gets an empty list.
      receiver.customActions = (
        listOfNotNull(
          if (pinIndex > 0) CustomAccessibilityAction("Выше", PinUpAction(orderedPins, pinIndex, scope, client, error, pinReset)) else null,
          if (pinIndex < orderedPins.lastIndex) CustomAccessibilityAction("Ниже", PinDownAction(orderedPins, pinIndex, scope, client, error, pinReset)) else null,
        )
      )
    }
  }
}
