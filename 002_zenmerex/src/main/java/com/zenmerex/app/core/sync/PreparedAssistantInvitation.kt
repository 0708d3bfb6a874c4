/*
 * Checks that one person can join group sid as an assistant and builds the
 * TeamProfiles.PendingJoin record for that join. The checks confirm the caller owns the assistant
 * and that the person's membership generation has not changed since it was confirmed. Every
 * failure is wrapped in a Result paired with the person rather than thrown.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People
import kotlinx.serialization.json.JsonObject
import java.util.UUID

/** Проверяет приглашение ассистента в группу и готовит запись о его входе. */
internal class PreparedAssistantInvitation(
    private val person: People.Person,
    private val client: HappierClient,
    private val opening: JsonObject,
    private val bindings: Map<String, String>,
    private val sid: String,
    private val confirmedGenerations: Map<String, Int>,
    private val initialProfiles: Map<String, TeamProfiles.Profile>,
    private val creationId: String?,
    private val observed: Map<String, TeamProfiles.PendingJoin>,
) {
    suspend operator fun invoke(): Pair<People.Person, Result<TeamProfiles.PendingJoin>> = person to runCatching {
        val owner = client._me.value?.id
        // A person with null assistantOf always passes this check; if _me is not loaded, owner is
        // null and only such people pass.
        check(person.assistantOf == null || person.assistantOf == owner) {
            "ассистента в группу добавляет только его хозяин"
        }
        val assistant = client.verifiedGroupAssistant(opening, person, bindings[person.id])
        client.sealableKey(person)
        val generation = client.groupMemberGeneration(sid, person.id)
        // A person with no confirmed entry counts as generation 0. For example, a confirmed value
        // of 2 against a current value of 3 fails here.
        check(generation == (confirmedGenerations[person.id] ?: 0)) {
            "Участие ассистента изменилось — выберите его снова"
        }
        // myId is a new random UUID on each call. An explicit creationId takes priority; otherwise
        // an observed join's creationId is reused only when its generation equals the current one.
        TeamProfiles.PendingJoin(
            sid = sid,
            assistantId = assistant,
            personId = person.id,
            myId = UUID.randomUUID().toString(),
            generation = generation,
            profile = initialProfiles[assistant]?.toJson(),
            creationId = creationId ?: observed[person.id]
                ?.takeIf { it.generation == generation }?.creationId,
        )
    }
}
