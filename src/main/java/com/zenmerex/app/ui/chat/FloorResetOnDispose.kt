package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

// Clears the field floor when the composer leaves composition; NaN marks it unset.
internal class FloorResetOnDispose(private val floor: FieldFloor) : DisposableEffectResult {
    override fun dispose() {
        // NaN never equals anything, itself included, so test it with isNaN().
        floor.bottom = Float.NaN
    }
}
