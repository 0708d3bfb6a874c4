/*
 * Resolves a local id to its voice file through keep.
 */
package com.zenmerex.app.ui.people

import java.io.File

internal class PeopleOutboxWrite111(private val keep: PeopleOutbox.Keep) : (String) -> File {
    override fun invoke(localId: String): File = keep.voice(localId)
}
