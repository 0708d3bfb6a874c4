package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Adds [list] and the own [assistants] to the group of [sessionId] through
 * [client].[HappierClient.addGroupMembers], pushes the team profile of every joined
 * assistant whose bot was neither refused nor left pending, then clears [adding] and
 * reports refusals and pending members in [info].
 */
internal suspend fun addGroupMembersAndReport(
    assistantBindings: Map<String, String>, client: HappierClient,
    assistants: List<Assistants.Assistant>, joins: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, sessionId: String,
    list: List<People.Person>, confirmedGenerations: Map<String, Int>,
    adding: MutableState<Boolean>, info: MutableState<String?>,
) {
    // Connect own assistants; each resulting bot is bound to its assistant's avatar key.
    val newBindings = assistantBindings.toMutableMap()
    // Bindings start as a copy of assistantBindings, so existing entries are kept and the caller's
    // map is never changed.
    val (bots, bindFailures) = client.connectMyAssistants(assistants) { a, bot ->
        val avatar = Assistants.avatarKey(a.session)
        // A bot whose assistant has no avatar key is still added to the group, just without a
        // binding.
        if (avatar != null) newBindings[bot.id] = avatar
    }
    // Joins whose assistant has no avatar key are dropped here; if two share a key, toMap keeps
    // the later profile.
    val profiles = joins.mapNotNull { (a, profile) ->
        Assistants.avatarKey(a.session)?.let { it to profile }
    }.toMap()
    val added = client.addGroupMembers(sessionId, list + bots, newBindings, profiles, confirmedGenerations)

    // Only joined assistants whose bot was neither refused nor pending get their team profile
    // pushed; a failed push does not stop the others.
    val reachJobs = joins.filter { (a, _) ->
        OwnAssistants.botOf(client.accountSettings.value, a)
            ?.let { !added.left.containsKey(it) && !added.pending.containsKey(it) } ?: false
    }
    reachJobs.forEach { (a, _) ->
        runCatching {
            client.pushTeamProfile(a.session.machineId, Assistants.avatarKey(a.session), sessionId)
        }
    }

    adding.value = false
    val people = (list + bots).associate { it.id to it.name }
    // Reasons per member refused by the group and per assistant that could not be connected.
    val reasons = buildList {
        addAll(added.left.map { (id, why) -> "${people[id] ?: "участник"} — $why" })
        addAll(bindFailures.map { (machine, why) -> "$machine — $why" })
    }.takeIf(List<*>::isNotEmpty)
    val explained = listOfNotNull(
        reasons?.joinToString("; ", prefix = "Не добавлены: "),
    )
    val waiting = added.pending.values.map {
        "$it будет добавлен, когда компьютер появится в сети и подтвердит " +
            "поддержку настроек истории."
    }
    // With no refusals and nothing pending the joined text is empty, so info becomes null and any
    // earlier message is cleared.
    info.value = (explained + waiting).joinToString("\n").takeIf { it.isNotBlank() }
}
