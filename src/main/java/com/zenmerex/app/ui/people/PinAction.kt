/*
 * Function object that pins or unpins one chat through the shared action runner.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

// Pin/unpin chat via updateAccountSettings(People.pins.withPinned)
internal class PinAction(private val s: SessionInfo, private val client: HappierClient, private val pinned: Boolean, private val scope: CoroutineScope, private val busy: MutableState<String?>, private val error: MutableState<String?>, private val round: MutableIntState) :
  () -> Unit {
  override operator fun invoke() {
    // The runner gets the label "pin-<chat id>" with the busy, error and round states, and the
    // block writes the setting through pinSetting using the pinned flag captured at construction.
    peopleHomeContentAct(
      scope,
      busy,
      error,
      round,
      "pin-${s.id}"
    ) { pinSetting(client, s, pinned) }
  }
}
