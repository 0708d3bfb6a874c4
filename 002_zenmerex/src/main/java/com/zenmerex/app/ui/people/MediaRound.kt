/*
 * Builds one file bubble in a people chat by handing PeopleRound a viewer target, a play item, an
 * opener and a long-press action source for one file reference. While preparing, the target and
 * item are null and the action source yields no actions. The opener and action source are
 * remembered, so they are rebuilt only when their keys change.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.video.TranscribeAt

/**
 * Renders a file-bubble round for [file] of header [message]: the viewer target and the [PlayItem]
 * (both null while [preparing]), the opener over the ordered media, and the row's long-press actions.
 */
internal class MediaRound(
    private val file: PeopleFiles.Ref,
    private val preparing: Boolean,
    private val message: People.Message,
    private val messages: List<People.Message>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val sessionId: String,
    private val peerName: String,
    private val me: State<People.Profile?>,
    private val names: State<Map<String, String>>,
    private val members: List<People.Member>,
    private val isGroup: Boolean,
    private val savedMap: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val ui: PeopleChatUi,
    private val forged: Set<String>,
) {
    /**
     * Callers use an instance as a call, for example MediaRound(...)(modifier, at), inside
     * composition.
     */
    @Composable
    operator fun invoke(modifier: Modifier, at: TranscribeAt) {
        // The target and play item are not remembered, so both are rebuilt on each recomposition.
        PeopleRound(
            ref = file,
            target = if (preparing) null else mediaTarget(messageContents, client, peerName, file, message.id),
            item = if (preparing) null else
                playItemOf(peerName, isGroup, sessionId, messageContents, client, members, me, names, file, message),
            onFile = remember(messages, messageContents, client, sessionId, peerName, me, names, members, isGroup) {
                // The opener covers the whole messages list, so it is keyed on that list rather
                // than on this file.
                orderedMediaOpener(messages, messageContents, client, sessionId, peerName, isGroup, members, me, names)
            },
            transcribeAt = at,
            actions = remember(
                preparing, savedMap, saving, ui, file, message, forged, messageContents, peerName, client,
            ) {
                // Preparing is a key, so the switch from preparing to ready builds a new source
                // that offers save and forward. SavedMap is read only when the list is built, so
                // the save state is current.
                MessageActions(
                    preparing,
                    file,
                    message,
                    savedMap,
                    saving,
                    ui,
                    forged,
                    messageContents,
                    client,
                    peerName,
                )
            },
        )
    }
}
