/*
 * Adapts a bound receiver into a function taking a TalkFillers value and handing it to
 * Talk.setFillers; the receiver is cast to Talk on each call, so another type throws there.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkFillers
import kotlin.jvm.internal.FunctionReferenceImpl

private class TalkFillersSetter(p: Any) : FunctionReferenceImpl(1, p, Talk::class.java, "setFillers", "setFillers(Lcom/zenmerex/app/core/voice/TalkFillers;)V", 0), Function1<TalkFillers, Any?> {
    override fun invoke(p1: TalkFillers) {
        (this.receiver as Talk).setFillers(p1)
    }
}
