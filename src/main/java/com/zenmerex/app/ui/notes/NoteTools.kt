package com.zenmerex.app.ui.notes

/** Действия панели форматирования заметки. */
class NoteTools(
  val heading: () -> Unit,
  val bold: () -> Unit,
  val bullet: () -> Unit,
  val task: () -> Unit,
  val picture: () -> Unit,
)
