package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement

private const val AUTO_GROUP = "zenmerex-auto"

class AccountsStore(private val api: Api) {

    /**
     * Keeps ZenmeRex's own auto group for the agent's subscription service in step with its
     * rotation: creates the group when it is missing, adds or repairs members, disables members
     * that left the rotation and brings the priority policy in line.
     */
    internal suspend fun syncAutoGroup(agentId: String, enable: Boolean) {
        val service = AccountService.subscriptionOf(agentId) ?: return
        val wanted = rotation(agentId)
        val gid = AUTO_GROUP
        val g = Ref.ObjectRef<JsonElement?>()
        g.element = readAutoGroup(service)
        // Auto-switch stays on once the group already has it, or when it is asked for.
        val postSync = enable || g.element["policy"]["autoSwitch"].getBool() == true
        if (g.element == null) {
            // Clear the remembered policy while the group is being created.
            rememberAutoPolicy(service, null)
            val policy = jsonOf("strategy" to "priority", "autoSwitch" to postSync)
            val members = wanted.mapIndexed { i, a ->
                jsonOf("profileId" to a.profileId, "priority" to (i + 1) * 10, "enabled" to true)
            }
            // With an empty rotation the group is created with no members and no active profile.
            call { api.createGroup(service.id, jsonOf("groupId" to gid, "displayName" to "ZenmeRex: переключение по лимиту", "policy" to policy, "members" to members, "activeProfileId" to wanted.firstOrNull()?.profileId)) }
            // Remember the policy only after the create succeeded.
            rememberAutoPolicy(service, postSync)
            return
        }
        // Each change sends the generation last read as expectedGeneration, so every change is
        // followed by reread() to carry the current value into the next call.
        var generation = g.element["generation"].getLong() ?: 0L
        // This map holds the members as first read and is not refreshed by reread(); members
        // without a profileId are keyed by an empty string.
        val members = g.element["members"].getArr()?.associateBy { it["profileId"].getStr().orEmpty() } ?: emptyMap()

        // Reloads the group and its generation after a change.
        suspend fun reread() {
            g.element = readAutoGroup(service)
            // When the reread group has no generation, the previous value is kept rather than
            // reset to 0.
            generation = g.element["generation"].getLong() ?: generation
        }

        // Add missing wanted members and repair disabled ones or ones with a stale priority,
        // re-reading the group after each change.
        for ((i, a) in wanted.withIndex()) {
            // Priorities step by 10 in rotation order, so the first wanted account gets 10, the
            // second 20 and the third 30.
            val priority = (i + 1) * 10
            val m = members[a.profileId]
            if (m == null) {
                call { api.addMember(service.id, gid, jsonOf("profileId" to a.profileId, "priority" to priority, "enabled" to true, "expectedGeneration" to generation)) }
            } else {
                // Already a member: re-enable it and fix its priority in place.
                val needsPatch = m["enabled"].getBool() == false || m["priority"].getLong() != priority.toLong()
                if (!needsPatch) continue
                call { api.patchMember(service.id, gid, a.profileId, jsonOf("priority" to priority, "enabled" to true, "expectedGeneration" to generation)) }
            }
            reread()
        }
        // Disable members of accounts that left the rotation.
        val keep = wanted.map { it.profileId }.toSet()
        for ((pid, m) in members) {
            // A member with no enabled flag counts as enabled and is disabled here.
            if (pid !in keep && m["enabled"].getBool() != false) {
                call { api.patchMember(service.id, gid, pid, jsonOf("enabled" to false, "expectedGeneration" to generation)) }
                reread()
            }
        }
        // Bring the group policy in line when it differs from the latest auto-switch wish.
        val latestAuto = enable || g.element["policy"]["autoSwitch"].getBool() == true
        if (g.element["policy"]["autoSwitch"].getBool() != latestAuto || g.element["policy"]["strategy"].getStr() != "priority") {
            rememberAutoPolicy(service, null)
            call { api.patchGroup(service.id, gid, jsonOf("policy" to jsonOf("strategy" to "priority", "autoSwitch" to latestAuto), "expectedGeneration" to generation)) }
            rememberAutoPolicy(service, latestAuto)
            reread()
        }
    }

}
