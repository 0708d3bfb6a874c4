package com.zenmerex.desktop.video

/** The shown part of a decoded frame: its left [x], top [y], width [w] and height [h] in pixels. */
data class Area(val x: Int, val y: Int, val w: Int, val h: Int)
