/*
 * Sets the produced Boolean state to ForegroundChat.personHere() on every upstream tick, ignoring
 * the tick value.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProduceStateScope
import com.zenmerex.app.notify.ForegroundChat
import kotlinx.coroutines.flow.FlowCollector

private class PersonHereCollector(
    private val produceScope: ProduceStateScope<Boolean>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        produceScope.value = ForegroundChat.personHere()
    }
}
