package com.zenmerex.app.ui.notes

import androidx.compose.ui.unit.sp

/** Размер шрифта и высота строки текста заметки. */
object NoteText {
  val size = 16.sp

  /**
   * 26sp line height over 16sp text leaves 10sp of leading.
   */
  val line = 26.sp
}
