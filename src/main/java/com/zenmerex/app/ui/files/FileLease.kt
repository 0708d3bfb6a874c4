/*
 * Exposes an existing file as a MediaLease; closing it leaves the file untouched.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.MediaLease

import java.io.File

/**
 * 本地文件租约：直接包装已有文件，关闭时无操作。
 */
internal class FileLease(
    override val file: File,
): MediaLease {
    override fun close() = Unit
}
