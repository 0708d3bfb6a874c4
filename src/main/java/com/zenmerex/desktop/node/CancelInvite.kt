/*
 * Cancels an invite through the offer and discards any failure, including a failed cast to Target.
 */
package com.zenmerex.desktop.node

import com.zenmerex.app.core.auth.ContourPairing

/** Отменяет приглашение; ошибка отмены игнорируется. */
internal suspend fun cancelInvite(offer: ContourPairing.Offer, invite: ContourPairing.Invite) {
    runCatching { offer.cancel(invite as ContourPairing.Target) }
}
