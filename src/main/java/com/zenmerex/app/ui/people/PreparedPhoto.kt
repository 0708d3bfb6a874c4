package com.zenmerex.app.ui.people

/** A photo ready to send: the full JPEG, its size, and a thumbnail. */
class PreparedPhoto(
    val jpeg: ByteArray,
    val width: Int,
    val height: Int,
    val thumb: ByteArray,
)
