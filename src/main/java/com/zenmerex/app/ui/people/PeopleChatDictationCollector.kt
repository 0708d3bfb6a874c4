/*
 * Calls dropSendAfter whenever a collected string differs from dictated[0]. That element is read
 * on each emission, so writes to the shared array change the comparison.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.Dictator
import kotlinx.coroutines.flow.FlowCollector

internal class PeopleChatDictationCollector(
    private val dictated: kotlin.Array<String>,
    private val dictator: Dictator,
) : FlowCollector<String> {
    override suspend fun emit(t: String) {
        if (t != dictated[0]) dictator.dropSendAfter()
    }
}
