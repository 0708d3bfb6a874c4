/*
 * Asks the client to remove the avatar, then calls onRemoved on success or sets an error note
 * flagged true.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun removeProfilePhoto(photo: ProfilePhoto, client: HappierClient, onRemoved: () -> Unit) {
  runCatching { client.removeAvatar() }
      .onSuccess { onRemoved() }
      .onFailure { photo.note = ErrorText.of(it, "Не получилось") to true }
  // Cleared after either outcome.
  photo.busy = false
}
