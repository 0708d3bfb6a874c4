package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One earned trophy. [at] is when it was earned; [found] defaults to [at]; [seen] marks it as shown.
 *  Provenance is optional. [extra] carries unknown per-honour fields verbatim, so an unknown key is preserved
 *  rather than dropped. */
data class Earned(
    val id: String,
    val at: Long,
    val ref: String? = null,
    val assistant: String? = null,
    val title: String? = null,
    val how: String? = null,
    val found: Long = at,
    val seen: Boolean = false,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Extra is copied first so the known fields written after it overwrite any same-named key.
     */
    fun toJson(): JsonObject = JsonObject(extra.toMutableMap().apply {
        put("at", JsonPrimitive(at)); put("found", JsonPrimitive(found))
        // A null field also drops any same-named key carried over from [extra].
        fun set(k: String, v: String?) { if (v != null) put(k, JsonPrimitive(v)) else remove(k) }
        set("ref", ref); set("assistant", assistant)
        set("title", title); set("how", how)
        // An unseen entry omits the key rather than writing false.
        if (seen) put("seen", JsonPrimitive(true)) else remove("seen")
    })

    /** Payload merge: earliest [at] and its provenance win, earliest [found] wins, keys union, `seen` is sticky. */
    fun merged(other: Earned): Earned {
        // A tie on at keeps this, so its ref, assistant, title and how survive.
        val base = if (other.at < at) other else this
        // On a duplicate key, this entry's extra value wins over other's, because the right side
        // of a map plus overrides the left.
        return base.copy(found = minOf(found, other.found), seen = seen || other.seen, extra = other.extra + extra)
    }

    companion object {
        private val KNOWN = setOf("at", "found", "ref", "assistant", "title", "how", "seen")
        /** Tolerant parse: a non-object or a missing `at` yields null; keys we don't know ride along in [extra]
         *  so they survive a round-trip. */
        fun from(id: String, json: JsonElement?): Earned? {
            val o = json.obj ?: return null
            val at = o["at"].long ?: return null
            return Earned(id, at, o["ref"].str, o["assistant"].str, o["title"].str, o["how"].str,
                found = o["found"].long ?: at, seen = (o["seen"] as? JsonPrimitive)?.content == "true",
                extra = o - KNOWN)
        }
    }
}
