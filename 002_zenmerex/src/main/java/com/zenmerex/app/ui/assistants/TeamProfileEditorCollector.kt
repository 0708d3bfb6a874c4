/*
 * Turns each emitted triple of committed edit, reset flag and an unread Int into at most one
 * saveProfile call, which shares the caller's Compose state holders for saving status, problem
 * text, state, the asked flag and the push round. The reset path passes null as the edit to
 * saveProfile. Because emit suspends during each save, draftDelegate can change meanwhile, so it
 * is read again once the save finishes.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles a pending reset request by saving without an edit, otherwise saves the committed
 * edit if it is still the current draft. After a successful save the draft is cleared, or
 * rebased onto the saved result when a newer draft arrived meanwhile.
 */
private class TeamProfileEditorCollector(
    private val resetDelegate: MutableState<Boolean>,
    private val client: HappierClient,
    private val assistant: Assistants.Assistant,
    private val chat: String,
    private val savingDelegate: MutableState<Boolean>,
    private val saveProblemDelegate: MutableState<String>,
    private val stateDelegate: MutableState<String>,
    private val askedDelegate: MutableState<Boolean>,
    private val pushRoundDelegate: MutableState<Int>,
    private val draftDelegate: MutableState<TeamProfiles.ProfileEdit?>,
) : FlowCollector<Triple<TeamProfiles.ProfileEdit?, Boolean, Int>> {
    override suspend fun emit(value: Triple<TeamProfiles.ProfileEdit?, Boolean, Int>) {
        val committed = value.component1()
        val resetRequested = value.component2()
        // Both must be true, so once resetDelegate is cleared, a later triple still carrying a
        // true flag does not start another reset save.
        if (resetRequested && resetDelegate.value) {
            val reset = saveProfile(
                client,
                assistant,
                chat,
                savingDelegate,
                saveProblemDelegate,
                stateDelegate,
                askedDelegate,
                pushRoundDelegate,
                null,
            )
            // After a failed save resetDelegate stays true, so the next emission with the flag set
            // retries; either way this emission saves no edit.
            if (reset) resetDelegate.value = false
            return
        }
        val edit = committed ?: return
        // An edit that is no longer the current draft (by equals) is dropped and not saved.
        if (edit != draftDelegate.value) return
        val saved = saveProfile(
            client,
            assistant,
            chat,
            savingDelegate,
            saveProblemDelegate,
            stateDelegate,
            askedDelegate,
            pushRoundDelegate,
            edit,
        )
        if (!saved) return

        val newer = draftDelegate.value
        // Example: draft D1 is saved while the user makes D2, so the draft becomes
        // ProfileEdit(D1.after, D2.after), built on what was just saved.
        if (newer != edit && newer != null) {
            val afterSave = TeamProfiles.ProfileEdit(edit.after, newer.after)
            draftDelegate.value = afterSave
        } else {
            draftDelegate.value = null
        }
    }
}
