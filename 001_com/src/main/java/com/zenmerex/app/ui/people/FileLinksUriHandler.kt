/*
 * Routes a link tapped inside one message's text. A link that PeopleFileLinks maps to an index
 * opens the matching file of this message in the viewer through openFiles, and any other link goes
 * unchanged to the wrapped mention handler. Everything openFiles needs is captured at
 * construction, which is why MessageRowContent remembers the handler keyed on the message.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFileLinks
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient

/** A UriHandler that opens this message's file links in the file viewer and passes every other link
 *  through to the mention handler. */
class FileLinksUriHandler(
    private val mentionLinks: UriHandler,
    private val contentFiles: List<PeopleFiles.Ref>,
    private val preparing: Boolean,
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
) : androidx.compose.ui.platform.UriHandler {
    override fun openUri(uri: String) {
        val idx = PeopleFileLinks.indexOf(uri)
        // A null index means this is not a file link, so it is delegated and the method returns;
        // the mention handler never receives file links.
        if (idx == null) { mentionLinks.openUri(uri); return }
        // File link → open the viewer with this message's file
        val ref = contentFiles.getOrNull(idx) ?: return
        // The viewer gets a one-item list starting at position 0, so it shows only this file. Taps
        // while the message is being prepared are dropped, and an index past the end of
        // contentFiles (index 3 with two files) returns earlier without opening anything.
        if (!preparing) openFiles(mediaUi, picker, ui, savedFiles, wholeGallery, client,
            messageContents, messages, peerName, members, meState, namesState, listOf(ref), 0, m.id)
    }
}
