/*
 * Lets peopleGallery name a sender by calling it like a function, with members, peerName and both
 * State holders captured up front.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.people.People

/** Sender name shown for a gallery item. */
internal class SharedGalleryNameFn(
    private val members: List<People.Member>,
    private val peerName: String,
    private val me: State<People.Profile?>,
    private val names: State<Map<String, String>?>,
) : (People.Message) -> String {
    /**
     * The State holders are passed, not snapshots of their values.
     */
    override fun invoke(p0: People.Message): String =
        nameOf(members, peerName, me, names, p0)
}
