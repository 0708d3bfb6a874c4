/*
 * Two provenance values; AttachmentDescriptor defaults to Explicit when none is given.
 */
package com.zenmerex.app.core.contracts

enum class AttachmentProvenance {
    Explicit,

    Mentioned
}
