package com.zenmerex.app.ui.term

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.core.sync.AgentSignIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The cleanup the sheet registers via its `DisposableEffect`: when the sheet leaves the
 * composition it cancels the sign-in session.
 *
 * The cancel runs on a detached [CoroutineScope] (not the screen's `rememberCoroutineScope`)
 * so it lands even though that scope is concurrently tearing down, and under
 * [cancelSessionUncancellable]'s `NonCancellable` so it is not itself cancelled
 * mid-flight.
 */
class AgentSignInDisposable(private val session: AgentSignIn.Session) : DisposableEffectResult {
    override fun dispose() {
        // dispose() cannot suspend, so it returns before the cancel finishes. The scope is not
        // kept, so nothing can await or cancel that job.
        CoroutineScope(Dispatchers.Default).launch { cancelSessionUncancellable(session) }
    }
}
