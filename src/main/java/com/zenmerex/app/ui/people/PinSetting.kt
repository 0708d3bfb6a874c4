/*
 * Suspends while the client updates account settings with a PinTransform for this chat.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun pinSetting(
  client: HappierClient,
  s: SessionInfo,
  pinned: Boolean
) {
  client.updateAccountSettings(PinTransform(s, pinned))
}
