/*
 * Delegates the new-message check for this id and upTo to chatRevival.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun HappierClient.hasNewMessage(id: String, upTo: Long): Boolean =
    chatRevival.hasNewMessage(id, upTo)
