/*
 * Saves one assistant's chat notification choice into account settings by reading the current
 * policy from those settings with NotifyPolicy, changing it for the assistant's session id, and
 * writing it back through updateAccountSettings. A failure puts a readable message in failed.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.ChatNotify

import kotlinx.serialization.json.JsonObject

/** Notification prefs live in account settings — these rebuild them via [NotifyPolicy]
 *  and write them with `updateAccountSettings`. */
private suspend fun notifyAccountSettingsAction(
    client: HappierClient, assistant: Assistants.Assistant, choice: ChatNotify.Choice,
    failed: MutableState<String?>, pending: MutableState<ChatNotify.Choice?>,
) {
    runCatching {
        client.updateAccountSettings { st: JsonObject ->
            NotifyPolicy.into(st, NotifyPolicy.of(st).withChat(assistant.session.id, choice.value))
        }
    }.onFailure { e ->
        failed.value = ErrorText.of(e, "нет связи с сервером")
    }
    // Runs after success and failure alike, because runCatching stops any error from skipping this
    // line.
    pending.value = null
}
