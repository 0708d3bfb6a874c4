/*
 * Builds the avatar bytes with make, uploads them, then notes the outcome and clears busy.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun updateProfilePhoto(photo: ProfilePhoto, client: HappierClient, make: suspend () -> ByteArray) {
  // Exceptions thrown by make are caught here too and become an error note.
  runCatching { client.setAvatar(make()) }
      .onSuccess { photo.note = "Фото обновлено" to false }
      .onFailure { photo.note = ErrorText.of(it, "Фото не загрузилось") to true }
  photo.busy = false
}
