package com.zenmerex.desktop.video

import org.jetbrains.skia.Bitmap

// A frame with its crop area and rotation; seq tells frames apart.
class VideoFrame(val bitmap: Bitmap, val crop: Area, val rotation: Int, val seq: Long)
