package com.zenmerex.app.ui.people

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A list of picture URLs with the shown one's [index] held as Compose state. */
@Stable
class ProfileGallery(val urls: List<String>) {
    var index by mutableStateOf(0)
        internal set
    val count get() = urls.size

    fun step(by: Int) {
        // Steps clamp at either end instead of wrapping; an empty list leaves index at 0.
        if (urls.isNotEmpty()) index = (index + by).coerceIn(0, urls.lastIndex)
    }
    /**
     * Out-of-range indices are ignored.
     */
    fun show(i: Int) { if (i in urls.indices) index = i }
}
