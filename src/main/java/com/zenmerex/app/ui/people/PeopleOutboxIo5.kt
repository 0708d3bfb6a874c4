/*
 * Wraps the client's people-message send as a suspend function taking session id, text, local id,
 * reply, file refs, sender and meta. Each argument goes to the client unchanged and in order, and
 * any exception it throws reaches the caller.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement

/** 发送 IO：交给 client.sendPeopleMessage。 */
internal class PeopleOutboxIo5(private val client: HappierClient) : suspend (String, String, String, ReplyRef?, List<PeopleFiles.Ref>, String, Map<String, JsonElement>?) -> Unit {
    override suspend fun invoke(sessionId: String, text: String, localId: String, replyRef: ReplyRef?, files: List<PeopleFiles.Ref>, from: String, meta: Map<String, JsonElement>?) { client.sendPeopleMessage(sessionId, text, localId, replyRef, files, from, meta) }
}
