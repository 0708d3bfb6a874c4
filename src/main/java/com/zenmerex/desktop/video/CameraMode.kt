package com.zenmerex.desktop.video

/**
 * Один режим камеры: его номер, разрешение, частота кадров дробью [fpsNum]/[fpsDen] и формат [fourcc].
 */
data class CameraMode(val index: Int, val width: Int, val height: Int, val fpsNum: Int, val fpsDen: Int, val fourcc: Int) {
    /** Если [fpsDen] не положителен — ровно ноль. */
    val fps get() = if (fpsDen > 0) fpsNum.toDouble() / fpsDen else 0.0
}
