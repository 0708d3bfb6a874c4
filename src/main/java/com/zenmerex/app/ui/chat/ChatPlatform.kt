package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.zenmerex.app.ui.files.FileTarget

/** Действия, зависящие от платформы: вложения, голос, экспорт и копирование. */
interface ChatPlatform {
    val hasCamera: Boolean
    val canShareExport: Boolean

    /** Выбрать изображения / файлы, снять фото или вставить файл как вложение. */
    fun pickPhotos()
    /**
     * These return nothing, so any attachment they add must reach the chat through the
     * implementation. Only pasteFromClipboard reports whether it succeeded.
     */
    fun pickFiles()
    fun takePhoto()
    fun pasteFile()

    /** Вставить файл из буфера обмена как вложение; true — если вложение добавлено. */
    fun pasteFromClipboard(): Boolean
    fun startMic()
    /** Выполнить [then], когда можно записывать с микрофона; по умолчанию [then] выполняется сразу. */
    fun withMicrophone(then: () -> Unit) = then()
    /** Не давать экрану гаснуть; по умолчанию ничего не делает. */
    fun keepScreenOn(on: Boolean) {}

    /** null = гейта нет; иначе — выдано ли разрешение на оверлей. */
    fun overlayAllowed(): Boolean? = null
    /** Ask for overlay permission if the platform needs it. */
    fun askOverlay() {}

    fun copyText(label: String, text: String)
    /**
     * Both take the export already rendered as Markdown. Only sharing also gets a title.
     */
    fun saveExport(name: String, markdown: String)
    fun shareExport(name: String, title: String, markdown: String)

    /** Выбрать голосовой файл → onPicked(path, bytes); по умолчанию ничего не делает. */
    fun pickVoiceFile(onPicked: (String, ByteArray) -> Unit) {}
}

val LocalSelectionHosted = compositionLocalOf { false }

val LocalMessageTextAreas = compositionLocalOf<MessageTextAreas?> { null }

@Composable
fun MessageText(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val areas = LocalMessageTextAreas.current
    // Каждый текст сообщает свою область коллектору и убирает её при уходе из композиции.
    val marked =
        if (areas == null) {
            Modifier
        } else {
            // One key per text, kept across recompositions, so the entry removed on dispose is the
            // one positioning stored.
            val key = remember { Any() }
            // Keyed on the collector: if it changes, the entry is removed from the old one.
            DisposableEffect(areas) { onDispose { areas.remove(key) } }
            Modifier.onGloballyPositioned { areas.put(key, it.boundsInRoot()) }
        }

    // An ancestor already provides selection, so a plain Box stands in for a nested
    // SelectionContainer.
    if (LocalSelectionHosted.current) {
        Box(
            modifier.then(marked),
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
            propagateMinConstraints = true,
        ) { content() }
    } else {
        SelectionContainer(modifier.then(marked)) { content() }
    }
}
val LocalSelectText = compositionLocalOf<((MessageBody) -> Unit)?> { null }

val LocalAttachmentMenu = compositionLocalOf<AttachmentMenu?> { null }

/** Пункт «Сохранить как…». */
fun saveAction(
    media: Boolean,
    savedTo: String? = null,
    onSave: () -> Unit,
) = MessageAction(
    "Сохранить как…",
    Icons.Outlined.Download,
    onSave,
)

fun saveAction(
    target: FileTarget,
    saved: Boolean,
    onSave: () -> Unit,
) = saveAction(target.toGallery, target.phonePlace.takeIf { saved }, onSave)

/** «Переслать» для файлов. */
fun forwardFileAction(onForward: () -> Unit) =
    MessageAction(
        "Переслать",
        Icons.AutoMirrored.Outlined.Forward,
        onForward,
    )

/** Пункты вложения идут первыми, дубли по названию не повторяются, опасные пункты — в конце. */
fun withAttachment(
    extras: List<MessageAction>,
    actions: List<MessageAction>,
): List<MessageAction> =
    (extras + actions.filterNot { a -> extras.any { it.label == a.label } })
        .sortedBy { it.danger }
/** Добавляет фрагмент цитатой: каждая строка начинается с `> `. */
fun withQuote(
    current: String,
    fragment: String,
): String {
    // Trimming first drops outer blank lines; inner blank lines become "> ".
    val quote = fragment.trim().lines().joinToString("\n") { "> $it" }
    // A non-blank draft loses trailing whitespace and gets one blank line before the quote: "hi "
    // plus " a\nb " gives "hi\n\n> a\n> b\n\n".
    return (if (current.isBlank()) "" else current.trimEnd() + "\n\n") + quote + "\n\n"
}
