package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

/** Resets the header bottom to its floor when the profile header leaves composition. */
class PeopleUiProfileHeaderDispose(
    private val track: ProfileHeaderTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // Float.MIN_VALUE is the smallest positive float, not the most negative.
        track.headerBottom = Float.MIN_VALUE
    }
}
