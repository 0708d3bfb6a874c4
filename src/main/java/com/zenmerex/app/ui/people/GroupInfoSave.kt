package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Сохранение участников на экране «Изменить группу»: для ассистентов, которых ещё нет
 * в группе, сохраняются их профили; затем свои ассистенты подключаются, люди и боты
 * добавляются в группу, а профили новых ассистентов отправляются в сессию.
 * Если кого-то добавить не удалось, причины пишутся в [infoText].
 */
suspend fun saveGroupInfo(
    client: HappierClient,
    sessionId: String,
    joins: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
    assistants: List<Assistants.Assistant>,
    list: List<People.Person>,
    adding: MutableState<Boolean>,
    infoText: MutableState<String>,
) {
    // Уже в группе — профиль повторно не сохраняем.
    val session = client.sessions.value[sessionId]
    // An unknown session gives an empty set, so every join counts as new.
    val inNow = session?.let { People.members(it.metadata).map { m -> m.id }.toSet() }
        ?: emptySet()
    // Compared by the bot id OwnAssistants gives for the assistant under the current account
    // settings.
    val fresh = joins.filterNot { (a, _) ->
        OwnAssistants.botOf(client.accountSettings.value, a) in inNow
    }
    for ((a, p) in fresh) client.saveTeamProfile(a, sessionId, p)

    val (bots, notConnected) = client.connectMyAssistants(assistants)
    // Connected bots are added together with people in one call; left holds an id and reason per
    // failure.
    val left = client.addGroupMembers(sessionId, list + bots)

    // Профили новых ассистентов — после addGroupMembers; ошибка одного не прерывает остальные.
    for ((a, _) in fresh) {
        // Failures are swallowed and never appear in infoText.
        runCatching {
            client.pushTeamProfile(
                a.session.machineId,
                Assistants.avatarKey(a.session),
                sessionId,
            )
        }
    }

    adding.value = false

    // Сообщить, кого не удалось добавить; имя ищется по id, иначе «участник».
    if (left.isNotEmpty() || notConnected.isNotEmpty()) {
        // Only ids from list and bots resolve to names; others show as «участник».
        val byId = (list + bots).associate { it.id to it.name }
        val polling = left.map { (id, reason) -> "${byId[id] ?: "участник"} — $reason" }
        val offline = notConnected.map { (magic, reason) -> "$magic — $reason" }
        infoText.value = "Не добавлены: ${(polling + offline).joinToString("; ")}"
    }
}
