package com.zenmerex.app.core.voice

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.min
import kotlin.ranges.coerceIn

// The agent's screen ask: recognizes a "zenmerex-screen" event the AGENT sent in a synced log
// row, extracts its id, optional "why" text and optional look hint, and builds the prompt line
// for it. An ask older than MAX_AGE_MS (or behind the replay baseline) is stale and ignored.
object ScreenAsks {
    const val EVENT = "zenmerex-screen"
    const val DELIVER_RPC = "zenmerex.screen.deliver"

    // How long an ask stays answerable.
    const val MAX_AGE_MS = 5 * 60_000L

    // The optional look params (screen 1..16, normalized crop fractions) an agent attaches to the
    // zenmerex-screen ask. Null on a part = absent or invalid, never rejected.
    data class Look(val screen: Int? = null, val region: Region? = null)
    data class Region(val x: Double, val y: Double, val w: Double, val h: Double)

    data class Ask(val id: String, val why: String?, val seq: Long, val createdAt: Long, val look: Look? = null)

    fun isAsk(body: JsonElement?): Boolean = body["content"]["type"].str == "event" &&
        body["content"]["data"]["type"].str == EVENT

    // Only an agent-authored ask with a well-formed id is an ask -- anything else (missing part,
    // foreign author, junk id) reads as "not an ask".
    fun parse(row: RawMessage): Ask? {
        if (!isAsk(row.body) || row.body["role"].str != "agent") return null
        val d = row.body["content"]["data"]
        if (d["by"].str != "agent") return null
        // The id must be non-blank and at most 80 characters, otherwise the whole row is not an
        // ask.
        val id = d["id"].str?.takeIf { it.isNotBlank() && it.length <= 80 } ?: return null
        // Trimmed, and cut to 120 characters. An empty or whitespace-only reason reads as no
        // reason.
        val why = d["why"].str?.trim()?.takeIf { it.isNotEmpty() }?.take(120)
        return Ask(id, why, row.seq, row.createdAt, lookOf(d))
    }

    // Fields are INDEPENDENTLY optional: a partial/odd look drops only the malformed part, it
    // never rejects the whole ask. The screen is kept only in 1..16; the region only when all four
    // fractions are present and finite, with positive area inside the unit square.
    private fun lookOf(d: JsonElement?): Look? {
        val screen = d["screen"].long?.toInt()?.takeIf { it in 1..16 }
        val r = d["region"]
        val x = unitNumber(r, "x")
        val y = unitNumber(r, "y")
        val w = unitNumber(r, "w")
        val h = unitNumber(r, "h")
        // Clamp the far edge into the unit square (top-left-anchored).
        val region = if (x != null && y != null && w != null && h != null && w > 0 && h > 0)
            // The far edge is clamped to the square: x=0.8 with w=0.5 gives w=0.2. With x=1.0 the
            // width becomes 0 and the region is dropped.
            Region(x, y, min(w, 1.0 - x), min(h, 1.0 - y)).takeIf { it.w > 0 && it.h > 0 } else null
        // A look with neither a valid screen nor a valid region is reported as no look at all.
        if (screen == null && region == null) return null
        return Look(screen, region)
    }

    // One coordinate clamped to [0..1], or null when absent, not a number or not finite.
    private fun unitNumber(r: JsonElement?, key: String): Double? {
        // Objects, arrays and non-numeric content give null. A number written as a quoted string
        // still parses.
        val d = (r[key] as? JsonPrimitive)?.doubleOrNull ?: return null
        if (!d.isFinite()) return null
        return d.coerceIn(0.0, 1.0)
    }

    // The prompt line for an ask: the fixed request plus the agent's reason, if any.
    fun line(ask: Ask): String = "Ассистент попросил снимок экрана" + (ask.why?.let { ": $it" } ?: "")

    /**
     * The seq must be strictly after the baseline, and the age limit is inclusive: created at 0,
     * it is fresh at now=300000 and stale at 300001.
     */
    fun fresh(ask: Ask, now: Long, sinceSeq: Long): Boolean = ask.seq > sinceSeq && now - ask.createdAt <= MAX_AGE_MS
}
