/*
 * Decodes the image file for the zoomed view, using zoomedImageMaxSide as decodeImage's size
 * limit.
 */
package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/**
 * 缩放态解码：按 [zoomedImageMaxSide] 的边长上限解码图片。
 */
internal class ZoomedImageDecode(
    private val f: File,
) {
 fun decode(): ImageBitmap? = decodeImage(f, zoomedImageMaxSide)
}
