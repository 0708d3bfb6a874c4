/*
 * Decides whether to ask the user to finish their profile: a missing name, or a missing username
 * when usernames are on. It honours a "later" mark stored as id:millis that pauses the prompt for
 * 24 hours. It can also suggest a Latin username from a display name.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import kotlinx.serialization.json.JsonElement

object ProfilePrompt {

    const val LATER_MS = 24L * 3_600_000

    /**
     * Anything but an explicit false, including a missing field, counts as usernames being
     * enabled.
     */
    fun usernames(features: JsonElement?): Boolean =
        features["features"]["social"]["friends"]["enabled"]
            .getBool() != false

    fun hasName(me: People.Profile): Boolean =
        !me.firstName.isNullOrBlank() || !me.lastName.isNullOrBlank()

    fun incomplete(me: People.Profile?, usernames: Boolean = true): Boolean =
        me != null && (!hasName(me) || usernames && me.username == null)

    fun due(me: People.Profile?, later: String?, now: Long, usernames: Boolean = true): Boolean {
        if (!incomplete(me, usernames)) return false
        // me is non-null here because incomplete returned true. A mark for another id, or one
        // whose time won't parse, is ignored.
        val at = later
            ?.takeIf { it.substringBeforeLast(':') == me!!.id }
            ?.substringAfterLast(':')
            ?.toLongOrNull()
        // The prompt stays paused only while the mark is 0 to 24 h old. A mark one hour old is not
        // due, and a mark set in the future is due.
        return at == null || now - at !in 0..<LATER_MS
    }

    fun laterMark(id: String, now: Long) = "$id:$now"

    /**
     * Runs of anything but a-z and 0-9 become one underscore, so "anna li!" becomes "anna_li". The
     * result is cut to 32 characters and is empty if usernameProblem rejects it.
     */
    fun suggestUsername(name: String): String =
        Assistants.latin(name)
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
            .take(32)
            .trimEnd('_')
            .takeIf { People.usernameProblem(it) == null }
            .orEmpty()
}
