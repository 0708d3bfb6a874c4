package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.PersonaDraft
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Generates text for the assistant from the given field with the chosen engine's provider
 *  and writes the generated or failed field into about. */
class PersonaGenerateLaunch(
  private val engine: AssistantEngine.Choice?,
  private val client: HappierClient,
  private val mid: String,
  private val from: PersonaDraft.Field,
  private val agent: String,
  private val name: MutableState<String>,
  private val about: MutableState<PersonaDraft.Field>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
  override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
    val service = engine?.provider
    // runCatching turns any Throwable, cancellation included, into a failed result instead of
    // throwing.
    val r = runCatching { PersonaDraft.generate(client, mid, name.value.trim(), from.source, agent, service) }
    // Both outcomes derive from the field from, not from the current about value.
    val u = r.fold(onSuccess = { from.generated(it) }, onFailure = {
      from.failed(ErrorText.of(it, "не получилось"))
    })
    // about is always overwritten, even when generation failed.
    about.value = u
  }
}
