/*
 * Composes one round of an ordered media message by gathering a playback target, a play item, a
 * player and a set of message actions, then handing them with the TranscribeAt position to
 * PeopleRound. While the file is being prepared, the target and play item are null and the actions
 * yield nothing. The player and actions are held with remember, keyed on their inputs, so
 * recompositions reuse them until an input changes.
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
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.video.TranscribeAt

/** One round for an ordered media message, with its player and message actions. */
internal class OrderedMediaItem(
    val file: PeopleFiles.Ref,
    val preparing: Boolean,
    val m: People.Message,
    val messages: List<People.Message>,
    val messageContents: SessionMessageContents,
    val client: HappierClient,
    val sessionId: String,
    val peerName: String,
    val me: State<People.Profile>,
    val names: State<Map<String, String>>,
    val members: List<People.Member>,
    val isGroup: Boolean,
    val savedMap: State<Map<String, String>>,
    val saving: SnapshotStateList<PeopleSave>,
    val ui: PeopleChatUi,
    val forged: Set<String>,
) {
    @Composable
    operator fun invoke(modifier: Modifier, at: TranscribeAt) {
        // The target and play item are built again on every recomposition, unlike the player and
        // actions below.
        val target = if (preparing) {
            null
        } else {
            mediaTarget(messageContents, client, peerName, file, m.id)
        }
        val item = if (preparing) {
            null
        } else {
            playItemOf(
                peerName, isGroup, sessionId, messageContents, client,
                members, me, names, file, m,
            )
        }
        // The keys are conversation-wide values and include neither this message nor its file, so
        // rounds in the same chat rebuild the player only when the chat's data changes.
        val player = remember(
            messages, messageContents, client, sessionId, peerName, me, names, members, isGroup,
        ) {
            OrderedMediaLambda(
                messages, messageContents, client, sessionId, peerName,
                isGroup, members, me, names,
            )
        }
        // preparing must stay a key: MediaActions stores it, so without it, a stale instance made
        // while preparing would keep returning an empty list after the file is ready.
        val actions = remember(
            preparing, savedMap, saving, ui, file, m, forged, messageContents, peerName, client,
        ) {
            // Save and forward actions; none while the file is still being prepared.
            MediaActions(
                preparing, file, m, savedMap, saving, ui, forged,
                messageContents, client, peerName,
            )
        }
        // While preparing, PeopleRound receives null for both target and item.
        PeopleRound(file, target, item, player, at, actions)
    }
}
