/*
 * Holds a file, its display name, optional MIME type and a cleanup callback.
 */
package com.zenmerex.app.ui.people

import java.io.File

class ReadyFile(
    val file: File,
    val name: String,
    val mime: String?,
    /** Optional cleanup callback. */
    val done: () -> Unit = {},
)
