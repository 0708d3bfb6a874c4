/*
 * Compose disposal result that runs whichever lambda the State holds at dispose time, not at
 * creation.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

public class NotePageDisposable public constructor(
    private val keepNow: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        keepNow.value.invoke()
    }
}
