package com.zenmerex.app.ui.term

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.AgentSignIn
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The two actions of the sign-in sheet: the suspend calls the buttons dispatch over an
 * [AgentSignIn.Session].
 */

/**
 * Cancels [session] to completion, robust against parent-coroutine cancellation:
 * running the cancel under `withContext(NonCancellable)` lets it complete even while
 * the calling scope is tearing down.
 */
suspend fun cancelSessionUncancellable(session: AgentSignIn.Session) =
    withContext(NonCancellable) { session.cancel() }

/**
 * Submits the entered [code]. When the session reports `false`, a retry message is set
 * in [codeError]; otherwise the error is cleared.
 */
suspend fun sendCodeAndReport(
    session: AgentSignIn.Session,
    code: String,
    codeError: MutableState<String?>,
) {
    // If the caller is cancelled while this suspends, codeError keeps its previous value.
    val ok = session.sendCode(code)
    // Success clears any earlier message, so a stale error does not stay up after a retry.
    codeError.value = if (ok) null else "Компьютер не принял код — попробуйте ещё раз."
}
