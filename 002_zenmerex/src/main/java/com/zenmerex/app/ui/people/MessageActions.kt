package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MessageAction

/**
 * Lazy source of the row's long-press actions for a file round: none while [preparing], otherwise
 * the save and forward actions that apply to [file].
 */
internal class MessageActions(
    private val preparing: Boolean,
    private val file: PeopleFiles.Ref,
    private val message: People.Message,
    private val savedMap: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val ui: PeopleChatUi,
    private val forged: Set<String>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val peerName: String,
) : () -> List<MessageAction> {
    /**
     * Recomputed on each call, so the menu reflects the current save state. A null from either
     * builder drops that action, and save always comes before forward.
     */
    override fun invoke(): List<MessageAction> =
        if (preparing) emptyList()
        else
            listOfNotNull(
                saveAction(savedMap, saving, ui, file, message.id),
                forwardAction(forged, messageContents, client, peerName, ui, file, message),
            )
}
