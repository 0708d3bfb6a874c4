package com.zenmerex.app.core.image

/** Изображение в памяти: ARGB-пиксели построчно. */
internal class Pixels(val width: Int, val height: Int, val argb: IntArray)
