/*
 * Lets the user pick screenshot, video or text files for a report through the system dialog and
 * passes them to onPicked as PickedFile values. The dialog runs on the main dispatcher; sizes and
 * leading bytes are read afterwards on the IO dispatcher.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.SystemFileDialogs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Расширения файлов, доступные в диалоге выбора для отчёта. */
private val REPORT_EXT = setOf(
    "jpg", "jpeg", "png", "webp", // снимок экрана
    "mp4", "mov", "m4v", "webm", // видео
    "txt", "log", "json", // текстовые вложения
)

/** Desktop: системный диалог выбора файлов. */
@Composable
fun rememberReportPicker(onPicked: (List<PickedFile>) -> Unit): ReportPicker {
    val scope = rememberCoroutineScope()
    val window = LocalAppWindow.current
    // Built once per composition with the scope and window captured then; only the media action
    // exists, and file is null.
    return remember {
        ReportPicker(media = {
            scope.launch {
                val files = withContext(Dispatchers.Main) {
                    SystemFileDialogs.open(
                        window,
                        "Снимок экрана, видео или файл для отчёта",
                        listOf(
                            SystemFileDialogs.Filter(
                                "Снимки, видео и текст",
                                REPORT_EXT.toList(),
                            ),
                        ),
                        true,
                    )
                }
                // A cancelled or empty selection ends here without calling onPicked.
                if (files.isEmpty()) return@launch
                // Чтение заголовков файлов — вне основного потока.
                val picked = withContext(Dispatchers.IO) {
                    // Directories are dropped, and a file that fails to read is skipped by
                    // runCatching rather than failing the whole batch.
                    files.filter(File::isFile).mapNotNull { f ->
                        runCatching {
                            val name = f.name
                            val size = f.length()
                            val head = f.inputStream().use { readHead(it) }
                            // Each call of the opener lambda reopens the file.
                            PickedFile(name, size, head) { f.inputStream() }
                        }.getOrNull()
                    }
                }
                onPicked(picked)
            }
        }, file = null)
    }
}
