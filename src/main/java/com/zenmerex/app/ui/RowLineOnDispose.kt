/*
 * Effect disposal result that calls gone() on its RowLine when disposed.
 */
package com.zenmerex.app.ui

import androidx.compose.runtime.DisposableEffectResult

class RowLineOnDispose(private val line: RowLine) : DisposableEffectResult {
    override fun dispose() = line.gone()
}
