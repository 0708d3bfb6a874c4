/*
 * Wraps a single decodeImage call on the file, with max as the size limit.
 */
package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/** 按最大边长 [max] 解码文件图片。 */
internal class ImageDecodeTask(
    private val f: File,
    private val max: Int,
) {
 fun decode(): ImageBitmap? = decodeImage(f, max)
}
