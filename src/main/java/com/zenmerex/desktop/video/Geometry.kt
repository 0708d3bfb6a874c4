/*
 * Frame width, height and stride; FrameRing reallocates its bitmaps when width or height changes.
 */
package com.zenmerex.desktop.video

data class Geometry(val width: Int, val height: Int, val stride: Int)
