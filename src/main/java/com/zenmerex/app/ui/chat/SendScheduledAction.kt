/*
 * Callback that has the controller send one scheduled item now; act supplies the client and
 * session id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

private class SendScheduledAction(
  private val controller: ChatController,
  private val item: ScheduledItem,
) : () -> Unit {
  override operator fun invoke() {
    controller.act("Отправлено") { client, sid -> client.sendScheduledNow(sid, item.localId) }
  }
}
