package com.zenmerex.app.ui.people

import java.io.File

/** Удаляет сохранённый файл, вернув, удалось ли это. */
internal suspend fun deleteKeptFile(file: File): Boolean = file.delete()
