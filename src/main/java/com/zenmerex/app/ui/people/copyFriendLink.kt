/*
 * Fetches the friend card, copies its web link to the clipboard and sets a note on the photo
 * saying how it went.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun copyFriendLink(client: HappierClient, clipboard: ClipboardManager, photo: ProfilePhoto) {
  // Only friendCard runs inside runCatching, and if it fails the note gets the error text flagged
  // true.
  runCatching { client.friendCard() }
      .onSuccess { clipboard.setText(AnnotatedString(it.webLink())); photo.note = "Ссылка скопирована — по ней друг добавит вас" to false }
      .onFailure { photo.note = ErrorText.of(it, "Ссылка не получилась") to true }
}
