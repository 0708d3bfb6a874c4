package com.zenmerex.app.ui.settings

// Выбор вложения: медиа или файл. [file] может отсутствовать.
class ReportPicker(
    val media: () -> Unit,
    val file: (() -> Unit)?,
)
