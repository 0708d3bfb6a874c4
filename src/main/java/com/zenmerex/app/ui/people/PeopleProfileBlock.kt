/*
 * Blocks one person, by id and name, through the client when invoked; client exceptions reach the
 * caller.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** 资料页拉黑：client.blockPerson。 */
internal class PeopleProfileBlock(private val client: HappierClient, private val personId: String, private val name: String) : suspend () -> Unit {
    override suspend fun invoke() {
        client.blockPerson(personId, name)
    }
}
