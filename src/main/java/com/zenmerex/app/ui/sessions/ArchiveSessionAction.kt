/*
 * A no-argument callback that archives one session on a launched coroutine and returns at once.
 * Any failure is turned into text in the shared error state rather than thrown.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ArchiveSessionAction(
    private val scope: CoroutineScope,
    private val session: SessionInfo,
    private val client: HappierClient,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                // A session that already has an archivedAt value goes straight to archive. One
                // without it goes through the autoArchive stop-and-archive path.
                if (session.archivedAt != null) {
                    client.archive(session.id, true)
                } else {
                    client.autoArchive.stopAndArchive(session.id)
                }
            }.onFailure {
                error.value = ErrorText.of(it)
            }
        }
    }
}
