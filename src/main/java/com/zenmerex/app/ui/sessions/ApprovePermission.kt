/*
 * Approves a permission request: being a (PermissionRequest) -> Unit, an instance can be passed
 * wherever such a callback is expected, and each call hands the work to run along with the shared
 * busy and error states.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Разрешает запрос на разрешение и отмечает его в ленте как решённый. */
internal class ApprovePermission(private val client: HappierClient, private val s: SessionInfo, private val feed: InboxFeed, private val scope: CoroutineScope, private val busy: MutableState<String?>, private val error: MutableState<String?>) : (PermissionRequest) -> Unit {
    /**
     * The server reply is sent first, so the feed item, keyed by the request id, is resolved only
     * if respondPermission returns without throwing.
     */
    override fun invoke(r: PermissionRequest) = run(scope, busy, error, r.id) { client.respondPermission(s.id, r.id, true); feed.resolve(s.id, r.id, "Разрешено") }
}
