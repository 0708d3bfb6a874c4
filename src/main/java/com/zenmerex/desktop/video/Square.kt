/*
 * Square crop region: top-left corner x, y and edge length side, in pixels.
 */
package com.zenmerex.desktop.video

internal data class Square(val x: Int, val y: Int, val side: Int)
