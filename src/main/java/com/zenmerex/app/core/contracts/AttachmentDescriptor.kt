/*
 * Describes one attachment. By default it has no unavailable failure and Explicit provenance, so
 * callers set these only when they differ.
 */
package com.zenmerex.app.core.contracts

data class AttachmentDescriptor(
    val handle: AttachmentHandle,
    val name: String,
    val mimeType: String?,
    val kind: AttachmentKind,
    val sizeBytes: Long?,
    val unavailable: ActionFailure? = null,
    val provenance: AttachmentProvenance = AttachmentProvenance.Explicit
)
