/*
 * Builds the long-press menu for one attachment tile as a function object. When it is invoked, it
 * returns nothing while the message is still being prepared; otherwise it returns the save and
 * forward entries for ref from saveAction and forwardAction. Because the class is a () ->
 * List<MessageAction>, it can go wherever a menu-supplier lambda is expected, and the list is
 * built only when asked for.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MessageAction

/** The tile's long-press menu — Save and Forward for this one file; empty while the message is still
 *  being prepared. */
internal class MessageActionsProvider(
    private val preparing: Boolean,
    private val ref: PeopleFiles.Ref,
    private val m: People.Message,
    private val savedMapState: State<Map<String, String>>,
    private val saving: androidx.compose.runtime.snapshots.SnapshotStateList<PeopleSave>,
    private val ui: PeopleChatUi,
    private val forged: Set<String>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val peerName: String,
) : () -> List<MessageAction> {
    override fun invoke(): List<MessageAction> = when {
        // listOfNotNull below drops any helper result that is null, so the menu holds zero, one or
        // two entries.
        preparing -> emptyList()
        else -> listOfNotNull(
            saveAction(savedMapState, saving, ui, ref, m.id),
            forwardAction(forged, messageContents, client, peerName, ui, ref, m),
        )
    }
}
