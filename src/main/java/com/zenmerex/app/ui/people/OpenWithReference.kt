/*
 * Function object that runs the open-with handler for whichever person it is given.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

internal class OpenWithReference(private val onOpenChat: (String) -> Unit, private val client: HappierClient, private val scope: CoroutineScope, private val busy: MutableState<String?>, private val error: MutableState<String?>, private val round: MutableIntState) :
  (People.Person) -> Unit {
  override operator fun invoke(p: People.Person) {
    // The callback, client, scope and shared busy, error and round states go through unchanged,
    // with the person last, so every call shares one set of state.
    peopleHomeContentOpenWith(
      onOpenChat,
      client,
      scope,
      busy,
      error,
      round,
      p
    )
  }
}
