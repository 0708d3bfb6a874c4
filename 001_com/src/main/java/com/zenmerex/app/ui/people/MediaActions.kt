/*
 * Builds the message actions offered for one media message, as a function the caller invokes when
 * it needs the list. While the file is being prepared it offers nothing. Otherwise it asks
 * saveAction and forwardAction and keeps whichever results are present.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MessageAction

/**
 * The message actions (save, forward) for a media file of [m], or none while the
 * file is still being prepared.
 */
internal class MediaActions(
    val preparing: Boolean,
    val file: PeopleFiles.Ref,
    val m: People.Message,
    val savedMap: State<Map<String, String>>,
    val saving: SnapshotStateList<PeopleSave>,
    val ui: PeopleChatUi,
    val forged: Set<String>,
    val messageContents: SessionMessageContents,
    val client: HappierClient,
    val peerName: String,
) : () -> List<MessageAction> {
    /**
     * When preparing is true, neither helper is called at all.
     */
    override fun invoke(): List<MessageAction> = if (preparing) {
        emptyList()
    } else {
        // listOfNotNull drops a null from either helper, so the list holds zero, one or two
        // actions, save before forward.
        listOfNotNull(
            saveAction(savedMap, saving, ui, file, m.id),
            forwardAction(
                forged, messageContents, client, peerName, ui, file, m,
            ),
        )
    }
}
