/*
 * Turns a bound Talk receiver into a Boolean function that calls setEchoCanceller with each
 * argument; a receiver of another type fails its cast when invoked.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk
import kotlin.jvm.internal.FunctionReferenceImpl

private class EchoCancellerSetter(p: Any) : FunctionReferenceImpl(1, p, Talk::class.java, "setEchoCanceller", "setEchoCanceller(Z)V", 0), Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (this.receiver as Talk).setEchoCanceller(p1)
    }
}
