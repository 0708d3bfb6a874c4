/*
 * Serves as a one-argument lookup that turns an image URL found in a message's text into an inline
 * picture the chat text can render. The constructor captures the message, its files, the chat's
 * lists and state, and the saving bookkeeping. When the lookup succeeds, it returns a picture
 * whose drawing lambda adds the open and save handlers and the photo view. URL matching looks only
 * at the message's own files. The open handler also gets `photos`, the wider list. The save
 * handler gets `savedMap`, `saving` and `forged`. The `preparing` flag goes to both handlers and
 * to the photo view.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.InlinePicture
import com.zenmerex.app.ui.chat.attachmentClicks

/**
 * Resolves an inline image URL of a chat message to one of the message's files
 * ([contentFiles]) and renders it as an in-text picture with open and save actions.
 * A URL that matches none of the files yields `null`. A missing width or height
 * falls back to a 4:3 shape.
 */
internal class InlineImageResolver(
    private val contentFiles: List<PeopleFiles.Ref>,
    private val preparing: Boolean,
    private val mediaUi: PeopleChatMediaUi,
    private val savedFiles: SavedFiles,
    private val picker: PeoplePicker,
    private val ui: PeopleChatUi,
    private val wholeGallery: Boolean,
    private val client: HappierClient,
    private val messageContents: SessionMessageContents,
    private val messages: List<People.Message>,
    private val me: State<People.Profile>,
    private val names: State<Map<String, String>>,
    private val members: List<People.Member>,
    private val peerName: String,
    private val photos: List<PeopleFiles.Ref>,
    private val message: People.Message,
    private val savedMap: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val forged: Set<String>,
    private val sessionId: String,
) : (String) -> InlinePicture? {

    /**
     * `PeopleFiles.pictureFor` does the URL-to-file matching. The returned picture only describes
     * the image: its drawing lambda takes the modifier `mod` from whoever lays out the text. The
     * open and save handlers are lambdas that run on each click, not when the URL is resolved. So
     * they see the captured state holders as they are at click time, not as they were when the
     * lookup ran.
     */
    override fun invoke(url: String): InlinePicture? =
        PeopleFiles.pictureFor(url, contentFiles)?.let { ref ->
            InlinePicture(
                name = ref.name,
                width = ref.width ?: 4,
                height = ref.height ?: 3,
            ) { mod ->
                // The open and save actions go on the box that holds the picture.
                Box(
                    modifier = attachmentClicks(
                        modifier = mod,
                        onOpen = {
                            attachmentOpenAction(
                                preparing, photos, ref, message, mediaUi, picker, ui,
                                savedFiles, wholeGallery, client, messageContents, messages,
                                peerName, members, me, names,
                            )
                        },
                        onOpenLabel = "Открыть",
                        onSave = {
                            attachmentSaveAction(
                                preparing,
                                ref,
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
                    ),
                ) {
                    // `matchParentSize` makes the photo fill the box without adding to its
                    // measured size. The box's size therefore comes only from `mod`, and the click
                    // area matches the picture's slot in the text. The media target is built from
                    // this file reference and `message.id`. It is built again each time this
                    // content is drawn.
                    PeoplePhoto(
                        client,
                        sessionId,
                        ref,
                        modifier = Modifier.matchParentSize(),
                        target = peopleChatContentMediaTarget(
                            messageContents,
                            client,
                            peerName,
                            ref,
                            message.id,
                        ),
                        contentHeight = true,
                        prepared = preparing,
                    )
                }
            }
        }
}
