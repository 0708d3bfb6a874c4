package com.zenmerex.app.ui.term

/** Сообщает размер экрана терминала в колонках и строках. */
private suspend fun reportSize(onSize: (Int, Int) -> Unit, cols: Int, rows: Int) = onSize(cols, rows)
