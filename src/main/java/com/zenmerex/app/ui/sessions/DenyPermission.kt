/*
 * Denies a permission request: as a (PermissionRequest) -> Unit it plugs in like
 * ApprovePermission, passing the same busy and error states to run, and differs only in sending
 * false.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Отклоняет запрос на разрешение и отмечает его в ленте как решённый. */
internal class DenyPermission(private val client: HappierClient, private val s: SessionInfo, private val feed: InboxFeed, private val scope: CoroutineScope, private val busy: MutableState<String?>, private val error: MutableState<String?>) : (PermissionRequest) -> Unit {
    /**
     * respondPermission precedes feed.resolve, so a throwing server call leaves the feed item
     * under the request id unresolved.
     */
    override fun invoke(r: PermissionRequest) = run(scope, busy, error, r.id) { client.respondPermission(s.id, r.id, false); feed.resolve(s.id, r.id, "Отклонено") }
}
