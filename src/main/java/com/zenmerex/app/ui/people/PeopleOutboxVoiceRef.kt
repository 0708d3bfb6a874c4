/*
 * Wraps Keep.voice as a (String) -> File function resolving a key to its file.
 */
package com.zenmerex.app.ui.people

import java.io.File

/** `(key) -> File` adapter-ը [PeopleOutbox.Keep.voice]-ին։ */
private class PeopleOutboxVoiceRef(
    private val keep: PeopleOutbox.Keep,
) : (String) -> File {
    override fun invoke(key: String): File = keep.voice(key)
}
