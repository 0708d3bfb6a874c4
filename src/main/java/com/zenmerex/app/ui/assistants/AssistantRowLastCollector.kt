/*
 * Copies each preview emitted by a flow into the produceState value, null included, so the state
 * always holds the latest emission.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.ProduceStateScope
import com.zenmerex.app.core.assistants.AssistantPreview
import kotlinx.coroutines.flow.FlowCollector

/** Writes the latest [AssistantPreview] into the produceState scope. */
internal class AssistantRowLastCollector(private val produceStateScope: ProduceStateScope<AssistantPreview?>) :
  FlowCollector<AssistantPreview?> {
  override suspend fun emit(value: AssistantPreview?) { produceStateScope.value = value }
}
