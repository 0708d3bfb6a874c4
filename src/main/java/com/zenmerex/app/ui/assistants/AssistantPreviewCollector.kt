/*
 * Bridges a flow of AssistantPreview values into a produceState scope. Collecting the flow with
 * this collector overwrites the state with each emitted value, so it holds the latest one.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.ProduceStateScope

import com.zenmerex.app.core.assistants.AssistantPreview

import kotlinx.coroutines.flow.FlowCollector

/**
 * Передаёт каждое значение [AssistantPreview] из потока в состояние
 * [androidx.compose.runtime.produceState].
 */
internal class AssistantPreviewCollector<S>(
    private val target: ProduceStateScope<AssistantPreview>,
) : FlowCollector<AssistantPreview> {
    /**
     * Only assigns, without suspending.
     */
    override suspend fun emit(value: AssistantPreview) {
        target.value = value
    }
}
