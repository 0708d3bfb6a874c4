/*
 * Closes the given pending avatar photo from within a coroutine.
 */
package com.zenmerex.app.ui.people

private suspend fun closePendingAvatarPhoto(source: PendingAvatarPhoto) {
  source.close()
}
