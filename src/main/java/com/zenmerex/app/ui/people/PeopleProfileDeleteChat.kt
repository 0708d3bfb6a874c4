/*
 * Deletes one people chat, given by its session id, through the client when invoked.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** 资料页删除会话：client.deletePeopleChat。 */
internal class PeopleProfileDeleteChat(private val client: HappierClient, private val sessionId: String) : suspend () -> Unit {
    override suspend fun invoke() { client.deletePeopleChat(sessionId) }
}
