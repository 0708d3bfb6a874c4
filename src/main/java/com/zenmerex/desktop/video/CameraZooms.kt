package com.zenmerex.desktop.video

/** Запомненный зум каждой камеры. */
internal class CameraZooms {

    private val zooms = HashMap<String, Float>()

    /** Зум на открытии: запомненный, если камера умеет приближать, иначе единица. */
    fun opened(camera: String, zoomable: Boolean): Float =
        if (zoomable) zooms[camera] ?: 1f else 1f

    /**
     * Stored even for cameras without zoom, though opened ignores it for them.
     */
    fun set(camera: String, factor: Float) {
        zooms[camera] = factor
    }
}
