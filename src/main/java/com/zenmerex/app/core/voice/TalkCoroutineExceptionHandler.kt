/*
 * Acts as a coroutine context element keyed by CoroutineExceptionHandler, so it receives uncaught
 * failures of coroutines launched with it.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Общий хэндлер: падения работ разговора пишем в лог как предупреждение.
 */
class TalkCoroutineExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The exception itself is passed on, so the log keeps its stack trace.
        AppLog.w("Talk", "a job of the talk broke", exception)
    }
}
