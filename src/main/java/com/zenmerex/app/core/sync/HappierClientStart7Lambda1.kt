package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Snapshot of what the full team profile depends on: the stored team profiles setting, the ids of
 *  active machines, the bot account ids, and the ids of chat sessions that have a bot among their
 *  members. A change in any of these re-runs the sync. */
private fun teamProfileShapeInput(st: JsonObject, ms: Map<String, MachineInfo>, all: Map<String, SessionInfo>): List<Any?> {
    // The bot key set is read once and serves both as its own snapshot element and as the
    // membership test for chat sessions.
    val bots = OwnAssistants.botKeys(st).keys
    // Ids are collected into sets, so reordering machines or sessions keeps the list equal; only
    // added or removed ids change it.
    return listOf(
        (st as JsonElement).get("homeagentTeamProfilesV1"),
        ms.values.filter { it.active }.map { it.id }.toSet(),
        bots,
        all.values.filter { People.isChat(it) && People.members(it.metadata).any { m -> m.id in bots } }.map { it.id }.toSet(),
    )
}
