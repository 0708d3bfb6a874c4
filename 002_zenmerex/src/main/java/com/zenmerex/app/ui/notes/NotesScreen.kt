package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.people.sealIntoChat
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val NEW_PREFIX = "new:"

/** Заметки аккаунта. */
@Composable
fun NotesScreen(
  client: HappierClient,
  modifier: Modifier = Modifier,
  onBack: (() -> Unit)? = null,
) {
  BoxWithConstraints(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
  }
}

private fun String.withExtensionOf(old: String): String {
  val ext = old.substringAfterLast('.', missingDelimiterValue = "")
  // "report".withExtensionOf("a.md") gives "report.md"; "report.txt" and an old name without a dot
  // stay unchanged.
  return if (ext.isNotEmpty() && !contains('.')) "$this.$ext" else this
}

/**
 * Кладёт выбранные пользователем файлы в заметки. Markdown-текст ([Notes.isMarkdownName])
 * становится обычной заметкой; всё остальное запечатывается в чат «account-notes»
 * ([sealIntoChat]) и ложится карточкой-файлом. Каждый файл — свой корутин.
 */
private fun putFiles(
  client: HappierClient,
  scope: CoroutineScope,
  sources: List<AttachmentSource>,
  spool: File,
  folder: String?,
  putting: (String) -> Unit,
  put: (String) -> Unit,
  notice: (String?) -> Unit,
) {
  for (source in sources) scope.launch {
    // Черновик создаётся внутри try: сбой чтения уходит в notice, остальные файлы продолжают.
    val picked =
      try {
        withContext(Dispatchers.IO) { source.pickDraft(spool) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        notice(ErrorText.of(e, "Файл не открылся"))
        return@launch
      }
    // This is called only once the draft exists, so a file that failed to open never gets putting.
    putting(picked.name)
    try {
      // Markdown до 800 000 байт читается как текст; текст длиннее 200 000 символов кладётся файлом.
      val text =
        if (Notes.isMarkdownName(picked.name) && picked.sizeBytes <= 800000L) {
          withContext(Dispatchers.IO) { picked.readText() }
            .takeIf { it.length <= 200000 }
        } else null
      val item =
        if (text != null) {
          val (title, body) = Notes.ofMarkdownFile(picked.name, text)
          // A blank body is stored as null.
          PlanItem.made(PlanType.Note, title, body.ifBlank { null }).copy(folder = folder)
        } else {
          val ref: PeopleFiles.Ref = sealIntoChat(
              client, "account-notes", picked.file, picked.name, picked.mimeType, ownsFile = true)
          PlanItem.made(PlanType.File, picked.name).copy(folder = folder, ref = ref)
        }
      client.plans.save(item)
    } catch (e: CancellationException) {
      // Cancellation is rethrown so a cancelled scope stops here instead of being reported through
      // notice as a failed file.
      throw e
    } catch (e: Exception) {
      // Лист принял много файлов разом: отвал одного не обрывает остальных.
      notice(ErrorText.of(e, "«${picked.name}» не положился"))
    } finally {
      // This runs on every path after putting, so each putting(name) is always matched by
      // put(name).
      put(picked.name)
      source.release()
      // The delete runs on every path; runCatching keeps a failed delete from throwing out of
      // finally and hiding the original outcome.
      runCatching { picked.file.delete() }
    }
  }
}
