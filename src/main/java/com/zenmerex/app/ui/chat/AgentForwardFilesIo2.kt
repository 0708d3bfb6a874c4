package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.people.PeopleFiles
import java.io.File

/** Fallback resolver that never yields a result. */
internal class AgentForwardFilesIo2 {
    suspend operator fun invoke(name: String, ref: PeopleFiles.Ref, file: File): String? {
    // Always returns null, so every caller must handle a missing result.
    return null
    }
}
