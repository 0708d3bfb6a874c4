package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Rules for server-stamped row revisions: an older revision never overwrites a newer one.
 * Pure so the rules are unit-testable.
 */
object RowRevisions {
    /**
     * Whether [incoming] is at least as fresh as [existing]. A missing revision on either
     * side counts as fresh.
     */
    fun fresher(incoming: Long?, existing: Long?): Boolean =
        incoming == null || existing == null || incoming >= existing

    /** Revision of a raw message JSON, null when absent or not a number. */
    fun of(o: JsonObject?): Long? =
        (o?.get("rowRevision") as? JsonPrimitive)?.content?.toLongOrNull()

    /**
     * When [incoming] carries no revision but [existing] does, returns [incoming] with the
     * known revision added; otherwise [incoming] unchanged.
     */
    fun withKnownRevision(incoming: JsonObject, existing: JsonObject?): JsonObject {
        // A revision sent as a numeric string also counts, since of() parses the primitive's
        // content.
        val known = of(existing)
        // An incoming revision is never replaced here, even a lower one; staleness is decided by
        // fresher().
        return if (of(incoming) == null && known != null) {
            JsonObject(incoming + ("rowRevision" to JsonPrimitive(known)))
        } else {
            incoming
        }
    }
}
