/*
 * Exposes Talk.setEndSilence on a bound receiver as a one-argument Int function, casting the
 * receiver to Talk each time invoke runs.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk
import kotlin.jvm.internal.FunctionReferenceImpl

private class EndSilenceSetter(p: Any) : FunctionReferenceImpl(1, p, Talk::class.java, "setEndSilence", "setEndSilence(I)V", 0), Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (this.receiver as Talk).setEndSilence(p1)
    }
}
