package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.MediaRepository

/** Binds one attachment to the repository that loads it. */
data class MediaBinding(
    val repository: MediaRepository,
    val handle: AttachmentHandle,
    /** Content version of the attachment. */
    val version: String,
    val kind: AttachmentKind? = null,
    val available: () -> Boolean = { true },
) {
    // [available] is left out of equality and hashing.
    override fun equals(other: Any?): Boolean =
        this === other || other is MediaBinding &&
            repository == other.repository &&
            handle == other.handle &&
            version == other.version &&
            kind == other.kind

    // Hashes the same four fields as equals. A lambda compares by identity, so a new one each time
    // would make equal bindings unequal.
    override fun hashCode(): Int = listOf(repository, handle, version, kind).hashCode()
}
