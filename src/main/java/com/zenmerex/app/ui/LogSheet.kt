/*
 * Shows raw log text and journal entries in AdaptiveSheet bottom sheets, each with copy or share,
 * optional send and close actions. LogSheet redacts its input through BugReports.redact before
 * display, and every copy, share or send uses that redacted text. JournalRow shows the title of
 * the first entry and opens JournalSheet on tap, which renders the entries and turns them into
 * Markdown with journalMarkdown. Send buttons appear only when a LocalJournalSend value is
 * provided. A null result from rememberTextShare hides the share button in LogSheet and makes
 * journal export copy to the clipboard instead.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.reports.BugReports
import com.zenmerex.app.platform.rememberTextShare
import com.zenmerex.app.ui.theme.monoStyle

/**
 * Просмотр длинного лог-текста в листе: сам вывод (после redact) и кнопки
 * «Скопировать», «Поделиться» (если доступно), отправка ассистенту (если доступна)
 * и «Закрыть». При смене текста прокручивается к концу.
 */
@Composable
fun LogSheet(title: String, text: String, onDismiss: () -> Unit, note: String? = "В журнале могут быть имена файлов и папок.") {
    // Keyed on text, so redaction reruns only when the input changes. A result that is blank after
    // redaction becomes the placeholder, which is then also what copy and share hand out.
    val shown = remember(text) { BugReports.redact(text).ifBlank { "Пока пусто" } }
    val clip = LocalClipboardManager.current
    val share = rememberTextShare()
    // Keyed on text, so new text resets the button label back to "Скопировать".
    var copied by remember(text) { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Runs on first composition and again whenever the redacted text changes, jumping to the
    // bottom so the newest lines are in view.
    LaunchedEffect(shown) { scroll.scrollTo(scroll.maxValue) }
    AdaptiveSheet(onDismiss) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(title, style = MaterialTheme.typography.titleLarge)
            // The clip comes before the scroll modifiers, so scrolled content stays inside the
            // rounded corners. The horizontal scroll gives the text unbounded width, so long lines
            // are scrolled sideways instead of wrapping.
            AppText(
                shown,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .verticalScroll(scroll)
                    .horizontalScroll(rememberScrollState()),
                color = MaterialTheme.colorScheme.onSurface,
                style = monoStyle,
            )
            // Callers pass null to hide the default file-name warning.
            if (note != null) {
                AppText(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = {
                    clip.setText(AnnotatedString(shown))
                    copied = true
                }) { AppText(if (copied) "Скопировано" else "Скопировать") }
                if (share != null) {
                    TextButton(onClick = { share(title, shown) }) { AppText("Поделиться") }
                }
                val send = LocalJournalSend.current
                if (send != null) {
                    // The sheet is dismissed before sending. The text is wrapped as a Markdown
                    // heading plus a fenced block: title "Log" and text "a" give "#
                    // Log\n\n```\na\n```\n".
                    TextButton(onClick = {
                        onDismiss()
                        send(title, "# $title\n\n```\n$shown\n```\n")
                    }) { AppText("Отправить агенту") }
                }
                TextButton(onClick = onDismiss) { AppText("Закрыть") }
            }
        }
    }
}

/**
 * Отправка артефакта ассистенту: (заголовок, текст). `null`, если отправка недоступна —
 * тогда соответствующие кнопки не показываются.
 */
val LocalJournalSend = staticCompositionLocalOf<((label: String, text: String) -> Unit)?> { null }

/**
 * Человекочитаемый Markdown-дамп журнала — для «Экспорта» (файл/буфер) и «Отправить
 * ассистенту».
 */
fun journalMarkdown(title: String, entries: List<JournalEntry>): String {
    val sb = StringBuilder()
    sb.append("# ").append(title).append("\n\n")
    for (e in entries) {
        // Only asterisks in the title are escaped, so they cannot close the bold markers early.
        sb.append("- **").append(e.title.replace("*", "\\*")).append("**")
        // A null or blank detail adds nothing. Newlines become " · " so each entry stays one list
        // item: title "a*b" with detail "x\ny" gives "- **a\*b** — x · y".
        e.detail?.takeIf { it.isNotBlank() }?.let { sb.append(" — ").append(it.replace("\n", " · ")) }
        sb.append("\n")
    }
    return sb.toString()
}

/**
 * Строка секции-журнала (NavRow) с последней записью; тап — лист со всей историей
 * ([JournalSheet]), если записи есть. Пустой вход показывает [empty].
 */
@Composable
fun JournalRow(
    entries: List<JournalEntry>,
    title: String = "Журнал",
    // Второе имя [title].
    label: String? = null,
    sheetTitle: String = label ?: title,
    icon: ImageVector? = Icons.Outlined.History,
    hue: Hue? = Hue.Grey,
    empty: String = "Пока пусто",
    // Что откроет нажатие, для чтения с экрана.
    chevronDescription: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    // Shadows the parameter: label wins over title for the row. sheetTitle applies the same rule
    // by default but can be overridden on its own.
    val title = label ?: title
    val said = chevronDescription?.let { d -> Modifier.semantics { contentDescription = d } } ?: Modifier
    // Taps on an empty list do nothing, so the sheet never opens with no entries.
    NavRow(title = title, icon = icon, value = entries.firstOrNull()?.title ?: empty, hue = hue, modifier = said) {
        if (entries.isNotEmpty()) open = true
    }
    if (open) JournalSheet(sheetTitle, entries) { open = false }
}

/**
 * Lists every entry as an ItemRow and offers export and, when available, sending. Both actions use
 * the same Markdown string built once per title and entries.
 */
@Composable
fun JournalSheet(title: String, entries: List<JournalEntry>, onDismiss: () -> Unit) {
    val share = rememberTextShare()
    val send = LocalJournalSend.current
    val clip = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    val md = remember(title, entries) { journalMarkdown(title, entries) }
    AdaptiveSheet(onDismiss) {
        Column(Modifier.weight(1f, fill = false).padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            AppText(title, modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
            // Высота по содержимому (короткий журнал не тянет лист в полный экран),
            // а кнопки вне скролла — всегда в границах листа.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                Group { entries.forEach { ItemRow(title = it.title, subtitle = it.detail) } }
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // With sharing available, export shares the Markdown under the name "$title.md".
                // Otherwise it copies to the clipboard. Because copied is not keyed, the label
                // stays "Скопировано" until the sheet leaves composition.
                if (share != null) PillButton(
                    "Экспорт", { share("$title.md", md) }, Modifier.weight(1f), ButtonKind.Secondary,
                )
                else PillButton(
                    if (copied) "Скопировано" else "Экспорт", {
                        clip.setText(AnnotatedString(md)); copied = true
                    }, Modifier.weight(1f), ButtonKind.Secondary,
                )
                // Dismisses before sending, matching LogSheet's send order.
                if (send != null) PillButton("Отправить ассистенту", { onDismiss(); send(title, md) }, Modifier.weight(1f))
            }
        }
    }
}
