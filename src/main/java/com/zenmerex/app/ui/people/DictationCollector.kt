package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.Dictator

import kotlinx.coroutines.flow.FlowCollector

/**
 * Any composer text other than the last dictated text cancels the dictator's pending
 * send-after.
 */
private class DictationCollector(
    private val dictated: Array<String>,
    private val dictator: Dictator,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only a value equal to the last dictated text keeps the pending send-after.
        if (value != dictated[0]) dictator.dropSendAfter()
    }
}
