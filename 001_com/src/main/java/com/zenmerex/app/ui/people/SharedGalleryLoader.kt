/*
 * Builds the shared-media gallery for a chat. It keeps only Media-tab entries and drops repeated
 * message keys, keeping first-seen order. It also drops keys missing from libraryMessages, then
 * hands the messages to peopleGallery. Sender names come from SharedGalleryNameFn, the label is
 * built from peerName, and a check stops the build once the calling coroutine is cancelled.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Gallery of the chat's shared media: distinct media entries, resolved against
 *  the library messages, built into gallery items. */
internal class SharedGalleryLoader(
    private val galleryProbe: PeopleGalleryPreparationProbe?,
    private val entries: List<SharedMediaEntry>,
    private val client: HappierClient,
    private val messageContents: SessionMessageContents,
    private val peerName: String,
    private val libraryMessages: Map<String, People.Message>,
    private val members: List<People.Member>,
    private val me: State<People.Profile?>,
    private val names: State<Map<String, String>?>,
) {
    suspend fun load(): List<PeopleGalleryItem> {
        // The probe hook runs before any filtering or building, and only when a probe is given.
        galleryProbe?.beforeBuild?.invoke()
        // The build checks this context so it stops once the job is cancelled.
        val context = currentCoroutineContext()
        // With keys [a, b, a] where b is not in libraryMessages, the list becomes [message a].
        val ordered = entries
            .filter { it.tab == SharedMediaTab.Media }
            .map { it.messageKey }
            .distinct()
            .mapNotNull { libraryMessages[it] }
        return peopleGallery(
            client,
            messageContents,
            ordered,
            SharedGalleryNameFn(
                members = members,
                peerName = peerName,
                me = me,
                names = names,
            ),
            "\u0438\u0437 \u0447\u0430\u0442\u0430 \u0441 $peerName",
            { context.ensureActive() },
        )
    }
}
