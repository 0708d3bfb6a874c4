package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantDraft
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PersonaDraft
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Creates the assistant on the machine with the chosen engine. On success the saved draft
 *  is cleared and the new chat is opened; on failure the error is shown. busy and status
 *  are reset on every exit. */
class CreateAssistantLaunch(
  private val engine: AssistantEngine.Choice?,
  private val client: HappierClient,
  private val mid: String,
  private val prefs: AppPrefs,
  private val onCreated: (String, String) -> Unit,
  private val name: MutableState<String>,
  private val about: MutableState<PersonaDraft.Field>,
  private val avatar: MutableState<String>,
  private val memoryMode: MutableState<Assistants.MemoryMode>,
  private val status: MutableState<String?>,
  private val created: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val busy: MutableState<Boolean>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
  override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
    try {
      // With no engine chosen it returns at once, shows no error, and finally still clears busy
      // and status.
      val choice = engine ?: return
      // Progress text goes to status while the call runs; a thrown exception skips every step
      // below.
      val sid = client.createAssistant(
        machineId = mid,
        name = name.value.trim(),
        about = about.value.text,
        agentId = choice.agentId,
        avatar = avatar.value,
        modelId = choice.modelId,
        provider = choice.provider,
        memoryMode = memoryMode.value,
      ) { status.value = it }
      // Only reached on success: mark created, clear the saved draft, then open the chat.
      created.value = true
      AssistantDraft.clear(prefs)
      // The name is trimmed again here, matching the name sent to createAssistant.
      onCreated(sid, Assistants.firstMessage(name.value.trim()))
    } catch (e: Exception) {
      // CancellationException is an Exception too, so a cancelled create is also reported here as
      // an error.
      error.value = ErrorText.of(e, "ошибка")
    } finally {
      // Runs on success, failure and the early return alike.
      busy.value = false
      status.value = null
    }
  }
}
