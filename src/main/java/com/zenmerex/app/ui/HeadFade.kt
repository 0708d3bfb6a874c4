/*
 * Holds two snapshot-backed floats, clear and whole, so Compose readers recompose when either
 * changes.
 */
package com.zenmerex.app.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

@Stable
internal class HeadFade {
    var clear by mutableFloatStateOf(0f)
    var whole by mutableFloatStateOf(0f)
}
