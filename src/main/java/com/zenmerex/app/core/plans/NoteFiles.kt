package com.zenmerex.app.core.plans

import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import java.io.File

/**
 * Файлы заметок: блобы аккаунта в папке [PLACE]. Скачанный файл кладётся под своим именем, вид
 * определяется по mime и расширению.
 */
object NoteFiles {

  /** Папка блобов аккаунта для файлов заметок. */
  const val PLACE = "account-notes"

  enum class Kind { Pdf, Html, Image, Markdown, Other }

  /** Вид файла: по mime или по расширению имени. */
  fun kindOf(ref: PeopleFiles.Ref): Kind = kindOf(ref.name, ref.mime)

  /**
   * Checks run in order and the first match wins: name "a.pdf" with mime "image/png" gives Pdf.
   */
  fun kindOf(name: String, mime: String?): Kind {
    // A null mime becomes empty, so the extension alone decides.
    val m = mime?.lowercase().orEmpty()
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
      m == "application/pdf" || ext == "pdf" -> Kind.Pdf
      m == "text/html" || ext == "html" || ext == "htm" -> Kind.Html
      m.startsWith("image/") || ext in MediaRefs.IMAGE -> Kind.Image
      m == "text/markdown" || Notes.isMarkdownName(name) -> Kind.Markdown
      else -> Kind.Other
    }
  }

  /** Слово про тип в строке: «PDF», «HTML», а для прочих — расширение (до 6 знаков) или «Файл». */
  fun typeWord(ref: PeopleFiles.Ref): String = when (kindOf(ref)) {
    Kind.Pdf -> "PDF"
    Kind.Html -> "HTML"
    else -> ref.name.substringAfterLast('.', "").uppercase().ifEmpty { "Файл" }.take(6)
  }

  /**
   * Куда положить скачанное: папка `note-files/<blob>` под [root] (из blob остаются только буквы,
   * цифры, `-` и `_`), внутри — файл под очищенным именем из [ref].
   */
  fun openedIn(root: File, ref: PeopleFiles.Ref): File {
    // Filtering drops '/' and '.', keeping the folder one level under note-files; an empty result
    // means note-files itself.
    val dir = File(root, "note-files/" + ref.blob.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(64))
    // Example: "../a:b.pdf" becomes "_a_b.pdf" once the edge dots are trimmed.
    val name = ref.name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim('.', ' ').take(120)
    return File(dir, name.ifBlank { "файл" })
  }

  /** Принести файл и вернуть путь для показа. Уже скачанный файл того же размера не качается заново. */
  suspend fun open(
    client: HappierClient,
    ref: PeopleFiles.Ref,
    root: File,
    progress: (Long, Long) -> Unit = { _, _ -> }
  ): File {
    val out = openedIn(root, ref)
    // The download writes into note-files/<blob>, which is made here.
    out.parentFile?.mkdirs()
    // Only existence and length are compared, so a file of equal size counts as already
    // downloaded.
    if (!out.isFile || out.length() != ref.size) client.peopleFileTo(PLACE, ref, out, progress)
    return out
  }
}
