package com.zenmerex.app.ui.people

import java.util.concurrent.ConcurrentHashMap

/** The process-lifetime store of picture bytes. */
object PreviewPictures {
    /** Picture bytes by key; entries are never evicted. */
    val bytes = ConcurrentHashMap<String, ByteArray>()
}
