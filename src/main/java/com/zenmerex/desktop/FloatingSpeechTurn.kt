/*
 * Extracts, from a version-1 status event for one shared session, the single speech turn anchored
 * to exactly one user message sequence number. forRequest returns null for a wrong version or
 * session, for zero or several matching turns, and for turns whose anchors name other messages or
 * an inverted range.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Finite speech turn linked to one dedicated request, from a correlated shared-session status event. */
data class FloatingSpeechTurn(val id: String, val users: Set<Long>, val start: Long, val end: Long, val status: String, val rolledBack: Boolean) {
    companion object {
        // A positive sequence number, or null.
        private fun seq(value: JsonElement?): Long? = (value as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 }
        fun forRequest(data: JsonElement, sessionId: String, requestSeq: Long): FloatingSpeechTurn? {
            if (getLong(get(data, "v")) != 1L || getStr(get(data, "sessionId")) != sessionId) return null
            val candidates = (getArr(get(data, "turns")) ?: emptyList()).filter { turn ->
                val a = get(turn, "transcriptAnchors")
                seq(get(a, "startUserMessageSeq")) == requestSeq ||
                    (getArr(get(a, "userMessageSeqs")) ?: emptyList()).any { seq(it) == requestSeq }
            }
            // Two turns both claiming the request count as ambiguous and give null.
            val t = candidates.singleOrNull() ?: return null
            val a = get(t, "transcriptAnchors")
            // One non-positive or non-numeric entry makes forRequest itself return null.
            val users = (getArr(get(a, "userMessageSeqs")) ?: return null).map { seq(it) ?: return null }.toSet()
            // Duplicates collapse, so [5, 5] passes for request 5, while [5, 6] fails.
            if (users != setOf(requestSeq) || seq(get(a, "startUserMessageSeq")) != requestSeq) return null
            val start = seq(get(a, "startSeqInclusive")) ?: return null
            val end = seq(get(a, "endSeqInclusive")) ?: return null
            // Start 5 and end 9 pass for request 5; end 4 fails.
            if (end < start || end < requestSeq) return null
            val id = getStr(get(t, "turnId"))?.takeIf { it.isNotBlank() } ?: return null
            val status = getStr(get(t, "status")) ?: return null
            return FloatingSpeechTurn(id, users, start, end, status, getStr(get(get(t, "rollback"), "state")) == "rolled_back")
        }
    }
}
