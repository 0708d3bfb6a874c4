package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import kotlinx.serialization.json.JsonObject

// Flips the pinned state of the chat in the account settings.
internal class PinTransform(private val s: SessionInfo, private val pinned: Boolean) : (JsonObject) -> JsonObject {
  /**
   * `pinned` is the state before the toggle, so the stored value is its negation.
   */
  override fun invoke(settings: JsonObject): JsonObject =
    People.pins.withPinned(
      settings,
      s.id,
      !pinned
    )
}
