/*
 * Accessibility action that saves the pin order with one chat moved a step earlier.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Reorder
import kotlinx.coroutines.CoroutineScope

// Accessibility action "Выше": moves the pin one place up.
internal class PinUpAction(private val orderedPins: List<String>, private val pinIndex: Int, private val scope: CoroutineScope, private val client: HappierClient, private val error: MutableState<String?>, private val pinReset: MutableIntState) :
  () -> Boolean {
  override operator fun invoke(): Boolean {
    // The target index pinIndex - 1 is never negative, because PinHandleSemantics adds this action
    // only when pinIndex is above 0.
    peopleHomeContentChatsPageSaveOrder(
      scope,
      client,
      error,
      pinReset,
      Reorder.moved(orderedPins, pinIndex, pinIndex - 1)
    )
    return true // action handled
  }
}
