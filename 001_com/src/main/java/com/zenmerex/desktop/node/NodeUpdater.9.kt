package com.zenmerex.desktop.node

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

class NodeUpdater {
    @Volatile private var state: State = State()

    data class Trying(
        val version: String,
        val previous: String?,
        val since: Long,
        val back: Boolean = false,
    )

    data class RolledBack(val version: String, val at: Long)

    data class State(
        val bad: Set<String> = emptySet(),
        val network: Map<String, Long> = emptyMap(),
        val keep: Set<String> = emptySet(),
        val before: String? = null,
        val beforeOf: String? = null,
        val goingBack: Boolean = false,
        val trying: Trying? = null,
        val rolledBack: RolledBack? = null,
        val checkedAt: Long? = null,
        val latest: String? = null,
        val phase: String = "idle",
        val message: String? = null,
        val progress: Int? = null,
        val takenAt: Long? = null,
        val failed: Boolean = false,
        val waitingFor: List<String> = emptyList(),
    )

    companion object {
        // Fill the JSON written for the state's nested values; optional fields are left out when unset.
        private fun putTrying(t: Trying, b: JsonObjectBuilder) {
            b.put("version", t.version)
            t.previous?.let { b.put("previous", it) }
            b.put("since", t.since)
            // Written only when true, so a missing key means false, the same as the default.
            if (t.back) b.put("back", true)
        }

        private fun putRolledBack(r: RolledBack, b: JsonObjectBuilder) {
            b.put("version", r.version)
            b.put("at", r.at)
        }

        private fun putWaitingFor(s: State, b: JsonArrayBuilder) {
            // Ids keep their list order, and an empty list gives an empty array.
            for (id in s.waitingFor) b.add(JsonPrimitive(id))
        }
    }
}
