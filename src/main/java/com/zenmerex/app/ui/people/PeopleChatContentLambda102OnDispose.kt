/*
 * DisposableEffect cleanup that sets alive to false on the given RecordLife.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

fun recordLifeOnDispose(chatLife: RecordLife): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            chatLife.alive = false
        }
    }
}
