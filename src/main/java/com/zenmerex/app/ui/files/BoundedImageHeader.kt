package com.zenmerex.app.ui.files

import org.jetbrains.skia.EncodedOrigin

/** Only codec metadata from an embedded header leaves the guarded desktop decoder. */
internal data class BoundedImageHeader(
    val width: Int,
    val height: Int,
    val origin: EncodedOrigin,
)
