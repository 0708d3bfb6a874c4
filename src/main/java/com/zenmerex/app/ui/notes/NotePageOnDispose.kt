package com.zenmerex.app.ui.notes

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** При уходе из эффекта вызывает актуальное значение keepNow. */
class NotePageOnDispose(
    private val keepNowDelegateInlined: State<() -> Unit>,
) : DisposableEffectResult {
  /**
   * Runs whatever keepNow holds when disposed, not at creation.
   */
  override fun dispose() {
    keepNowDelegateInlined.value.invoke()
  }
}
