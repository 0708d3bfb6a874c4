package com.zenmerex.app.core.sync

/** One page of archived sessions plus a forward cursor. */
data class ArchivePage(val hasNext: Boolean, val nextCursor: String?)
