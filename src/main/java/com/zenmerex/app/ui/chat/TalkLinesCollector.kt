package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.voice.TalkLine
import kotlinx.coroutines.flow.FlowCollector

/** Each talk-lines update counts as user input for the app lock. */
internal object TalkLinesCollector : FlowCollector<List<TalkLine>> {
    /**
     * The list contents are not read. Without a current lock this does nothing.
     */
    override suspend fun emit(value: List<TalkLine>) {
        AppLock.current?.input()
    }
}
