package com.zenmerex.app.ui.files

import com.zenmerex.app.core.model.FileKind
import java.io.File

/**
 * The model behind a chat message's attachment entry, for both local files and files backed by a
 * [FileTarget]. When no [local] file is given, it defaults to the target's local path, if any.
 */
class ChatMediaItem(
    val key: Any,                  // stable identity of the entry
    val name: String,              // display filename
    val kind: FileKind,
    val size: Long?,
    val target: FileTarget?,
    val local: File? = target?.localPath?.let(::File),  // an on-disk path, or null
    val failure: String? = null,   // why a fetch failed, if it did
    val detail: String? = null,    // an extra line of detail for the entry
)
