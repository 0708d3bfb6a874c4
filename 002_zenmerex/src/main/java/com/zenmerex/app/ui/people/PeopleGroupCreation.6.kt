package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.GroupAssistantPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

private fun isConfirmCloseShown(confirmClose: MutableState<Boolean>): Boolean = confirmClose.value

private fun setConfirmCloseShown(
    confirmClose: MutableState<Boolean>,
    shown: Boolean,
) {
    confirmClose.value = shown
}

private fun closeNewGroupPage(
    draft: NewGroupDraft,
    onCreated: (String) -> Unit,
    onBack: () -> Unit,
    confirmClose: MutableState<Boolean>,
) {
    if (draft.busy || draft.photoPreparing) return
    val made = draft.made
    when {
        made != null -> onCreated(made.sessionId)
        // A request went out but no result is kept, so closing needs confirmation.
        draft.submission != null -> setConfirmCloseShown(confirmClose, true)
        else -> onBack()
    }
}

// Одна кнопка «Назад» на любой странице мастера: от страницы ассистента — на сводку, от
// сводки — к участникам, от участников — назад со страницы.
private fun backOnNewGroupPage(
    draft: NewGroupDraft,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    confirmClose: MutableState<Boolean>,
) {
    if (draft.busy || draft.photoPreparing) return
    when {
        // Группа уже создана или отправлена — назад идёт через закрытие.
        draft.made != null || draft.submission != null ->
            closeNewGroupPage(draft, onCreated, onBack, confirmClose)
        // От страницы ассистента — к сводке.
        draft.editor != null && draft.b3Page.value != GroupAssistantPage.Summary ->
            draft.b3Page.value = GroupAssistantPage.Summary
        // От сводки ассистента — к участникам.
        draft.editor != null -> draft.editor = null
        // От участников — на предыдущий шаг.
        draft.members != null -> draft.members = null
        else -> onBack()
    }
}

// Создаёт группу по зафиксированной заявке (повтор не пересобирает её), затем рассылает
// профили ассистентам, чьи боты не отпали и не ждут подтверждения.
private fun createNewGroup(
    draft: NewGroupDraft,
    scope: CoroutineScope,
    client: HappierClient,
    onCreated: (String) -> Unit,
    ownGroup: Boolean,
    members: GroupCreationMembers,
) {
    val title = PeopleGroups.normalizeTitle(draft.name) ?: return
    // Blocks a second submission while one is running or once the group is made.
    if (draft.busy || draft.photoPreparing || draft.made != null) return
    draft.busy = true
    draft.error = null
    val photo = draft.photo
    scope.launch {
        try {
            val submitted =
                draft.submission ?: run {
                    // Only people without a binding count as peers, and each assistant profile is
                    // narrowed to them.
                    val peers = members.people.filterNot { members.bindings.containsKey(it.id) }.map { it.id }.toSet()
                    GroupCreationSubmission(
                        title = title,
                        people = members.people,
                        photo = photo,
                        bindings = members.bindings,
                        profiles =
                            members.assistants.mapNotNull { assistant ->
                                val key = Assistants.avatarKey(assistant.session) ?: return@mapNotNull null
                                val profile = draft.profiles[assistant.session.id] ?: return@mapNotNull null
                                key to profile.forChosenFriends(peers)
                            }.toMap(),
                        connecting = members.connecting.map { it.session.id },
                    ).also { draft.submission = it }
                }
            val made =
                client.createPeopleGroup(
                    submitted.title,
                    submitted.people,
                    submitted.photo,
                    draft.uuid,
                    if (ownGroup) "assistants" else null,
                    submitted.bindings,
                    submitted.profiles,
                    submitted.connecting,
                )
            for (assistant in members.assistants) {
                val botId = OwnAssistants.botOf(client.accountSettings.value, assistant) ?: continue
                if (botId in made.left || botId in made.pending) continue
                // A failed profile push for one assistant does not fail the group, which already
                // exists.
                runCatching {
                    client.pushTeamProfile(assistant.session.machineId, Assistants.avatarKey(assistant.session), made.sessionId)
                }
            }
            // Leave the page only when nothing left, nothing is pending and the photo went
            // through; otherwise keep the result on the draft so the page can show it, and closing
            // later calls onCreated.
            if (made.left.isEmpty() && made.pending.isEmpty() && made.photoError == null) {
                onCreated(made.sessionId)
            } else {
                draft.made = made
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            draft.error = ErrorText.of(e, "Группа не создалась")
        } finally {
            // Cleared on every outcome so the page never stays locked.
            draft.busy = false
        }
    }
}
