package com.zenmerex.app.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Desktop returns the bitmap unchanged. */
internal fun ImageBitmap.drawable(): ImageBitmap = this
