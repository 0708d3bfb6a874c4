/*
 * A photo's tap handler, kept as a () -> Unit object that holds everything openFiles needs.
 * Invoking it opens the viewer over the whole photos list, starting at ref's position. While the
 * message is still being prepared, the tap does nothing.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient

/** A photo's tap handler — opens the viewer over the photos, starting at this one.
 */
internal class PhotoOpenAction(
    private val preparing: Boolean,
    private val photos: List<PeopleFiles.Ref>,
    private val ref: PeopleFiles.Ref,
    private val m: People.Message,
    private val mediaUi: PeopleChatMediaUi,
    private val picker: PeoplePicker,
    private val ui: PeopleChatUi,
    private val savedFiles: SavedFiles,
    private val wholeGallery: Boolean,
    private val client: HappierClient,
    private val messageContents: SessionMessageContents,
    private val messages: List<People.Message>,
    private val peerName: String,
    private val members: List<People.Member>,
    private val meState: State<People.Profile?>,
    private val namesState: State<Map<String, String>>,
) : () -> Unit {
        /**
         * The start index is photos.indexOf(ref), so ref is expected to be an element of photos.
         * For example, with photos [a, b, c] and ref b, the viewer opens at 1, the same way the
         * photo tap in photosOf works.
         */
        override fun invoke() {
            if (!preparing) openFiles(mediaUi, picker, ui, savedFiles, wholeGallery, client,
                messageContents, messages, peerName, members, meState, namesState,
                photos, photos.indexOf(ref), m.id)
        }
    }
