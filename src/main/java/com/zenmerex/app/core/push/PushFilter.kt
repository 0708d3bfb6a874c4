package com.zenmerex.app.core.push

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.notify.categoryNotify
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the push filter document: which sections and kinds notify, which
 * chats count as assistant chats, and which chats are muted.
 */
object PushFilter {

    /**
     * The notification switches the user set on the phone.
     */
    data class Switches(
        val people: Boolean,
        val assistants: Boolean,
        val work: Boolean,
        val done: Boolean,
        val failed: Boolean,
        val request: Boolean,
    )

    /**
     * Work reads the global notifications switch, not a category setting. Failed and request are
     * each on when either of their two prefs is on.
     */
    fun switches(prefs: AppPrefs): Switches = Switches(
        people = prefs.categoryNotify(NotifyCategory.People).enabled,
        assistants = prefs.categoryNotify(NotifyCategory.Assistants).enabled,
        work = prefs.notificationsEnabled,
        done = prefs.notifyOnDone,
        failed = prefs.notifyErrors || prefs.notifyLimits,
        request = prefs.notifyPermissions || prefs.notifyQuestions,
    )

    /**
     * The document, ready to write. [assistantChats] are the chat ids listed as
     * assistant chats. With mode None every section is off. With mode Mine, the
     * [spawned] chats the policy doesn't name are muted, or, when
     * permissionsAlways is set, moved to requestsOnly instead.
     */
    fun of(
        s: Switches,
        policy: NotifyPolicy,
        assistantChats: Collection<String>,
        spawned: Collection<String>,
        blocked: Collection<String> = emptyList(),
    ): JsonObject {
        /**
         * Duplicates collapse and ids are sorted, so a chat that is both muted and blocked appears
         * once and the output is stable. An empty collection gives an empty array.
         */
        fun ids(c: Collection<String>) = JsonArray(c.distinct().sorted().map { JsonPrimitive(it) })
        /**
         * None only clears the three sections. The kinds are still written from the switches.
         */
        val off = policy.mode == NotifyPolicy.Mode.None
        val always = policy.chats.filterValues { it == NotifyPolicy.Chat.Always }.keys
        val mute = policy.chats.filterValues { it == NotifyPolicy.Chat.Mute }.keys
        val mine = policy.mode == NotifyPolicy.Mode.Mine
        val perms = policy.permissionsAlways
        /**
         * These are spawned chats the policy names neither way. For example, spawned [a, b, c]
         * with a Always and b Mute gives quiet [c]. Outside Mine this list is empty.
         */
        val quiet = if (mine) spawned.filter { it !in always && it !in mute } else emptyList()
        /**
         * Mute and blocked chats stay muted even with permissionsAlways set. Only the quiet chats
         * move to requestsOnly.
         */
        val muted = mute + blocked + (if (perms) emptyList() else quiet)
        return jsonOf(
            "v" to 1,
            "sections" to jsonOf(
                "people" to (s.people && !off),
                "assistants" to (s.assistants && !off),
                "work" to (s.work && !off),
            ),
            "kinds" to jsonOf(
                "done" to s.done,
                "failed" to s.failed,
                "request" to s.request,
            ),
            "assistantChats" to ids(assistantChats),
            "muted" to ids(muted),
            // Chats that only push requests.
            "requestsOnly" to ids(if (perms) quiet else emptyList()),
        )
    }
}
