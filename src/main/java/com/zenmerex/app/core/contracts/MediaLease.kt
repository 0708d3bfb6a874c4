/*
 * Gives access to a local media file, which callers close when done.
 */
package com.zenmerex.app.core.contracts

import java.io.File

interface MediaLease : AutoCloseable {
    val file: File
    val valid: Boolean get() = true

    override fun close()
}
