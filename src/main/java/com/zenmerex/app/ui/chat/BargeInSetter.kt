/*
 * Wraps a bound receiver as a one-argument function that passes each Boolean to Talk.setBargeIn;
 * invoke throws ClassCastException if the receiver is not a Talk.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk
import kotlin.jvm.internal.FunctionReferenceImpl

private class BargeInSetter(p: Any) : FunctionReferenceImpl(1, p, Talk::class.java, "setBargeIn", "setBargeIn(Z)V", 0), Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) {
        (this.receiver as Talk).setBargeIn(p1)
    }
}
