/*
 * Renders a note draft as an editable column of parts and provides two variants of a formatting
 * bar. NoteEditor walks draft.parts in order and keys each part by its key. A text part becomes a
 * Markdown-styled field, a picture part becomes an image with a remove button and a one-line
 * caption, and a pending picture becomes a loading placeholder. Every edit writes straight into
 * the mutable part or draft, and then onChange is called. NoteToolbar and NoteToolCard both draw
 * ToolButtons, which take their actions from NoteTools and their highlight from the marks set.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.KeyboardHide
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.chat.MarkdownVisualTransformation
import com.zenmerex.app.ui.chat.MdFormat
import com.zenmerex.app.ui.AppBasicTextField
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.barGlass
import com.zenmerex.app.ui.cardColor

/** Редактор тела заметки из [NoteDraft]: поля ввода со стилем Markdown
 *  ([MarkdownVisualTransformation]) и блоки с картинками. При наборе
 *  [MarkdownInput.continueList] продолжает пункт списка. */
@Composable
internal fun NoteEditor(
    draft: NoteDraft,
    picture: @Composable (url: String, modifier: Modifier) -> Unit,
    onChange: () -> Unit,
    modifier: Modifier = Modifier,
    // Ctrl+V в текстовом поле: вернуть true, если вставку перехватили — тогда
    // штатная вставка текста подавляется.
    onPaste: ((() -> Boolean)?) = null,
) {
    // Цвета разметки Markdown; размер и интерлиньяж тела берутся из [NoteText].
    val quiet = MaterialTheme.colorScheme.onSurface.copy(alpha = .3f)
    val markColor = MaterialTheme.colorScheme.primary
    val codeColor = MaterialTheme.colorScheme.onSurfaceVariant
    val ruleColor = MaterialTheme.colorScheme.outline
    // The transformation is remembered against the four theme colors, so it is rebuilt only when
    // one of them changes, not on every recomposition.
    val md = remember(quiet, markColor, codeColor, ruleColor) {
        MarkdownVisualTransformation(quiet, markColor, codeColor, ruleColor)
    }
    // Shared by the text fields and their placeholder, so the placeholder lines up exactly with
    // typed text.
    val body = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface, fontSize = NoteText.size, lineHeight = NoteText.line,
    )
    Column(modifier) {
        // Captured once per composition; minLines compares parts to it by identity, so only the
        // very first part gets the three-line minimum unless the note is empty.
        val first = draft.parts.firstOrNull()
        draft.parts.forEach { item ->
            key(item.key) {
                when (item) {
                    is NoteDraft.Part.Words -> {
                        // True only when this is the draft's sole part and its text is empty; with
                        // a picture plus an empty text part, the size check fails and no
                        // placeholder is shown.
                        val empty = draft.parts.size == 1 && item.value.text.isEmpty()
                        // On each edit, continueList compares the old and new values. A non-null
                        // result replaces the typed value so that a list item continues; null
                        // means the edit is kept as typed.
                        AppBasicTextField(
                            value = item.value,
                            onValueChange = { fresh ->
                                item.value = MarkdownInput.continueList(item.value, fresh) ?: fresh
                                onChange()
                            },
                            modifier = Modifier.fillMaxWidth().focusRequester(item.focus)
                                .onFocusChanged { if (it.isFocused) draft.focused = item }
                                .onPreviewKeyEvent { e ->
                                    if (e.type != KeyEventType.KeyDown || !(e.isCtrlPressed || e.isMetaPressed)) return@onPreviewKeyEvent false
                                    // Only key-down events with Ctrl or Meta held get here;
                                    // returning true consumes the event before the field sees it,
                                    // false passes it on.
                                    when (e.key) {
                                        // The item is marked as focused before draft.change runs,
                                        // so toggleWord acts on this field even if focus tracking
                                        // has not caught up yet.
                                        Key.B -> { draft.focused = item; draft.change { MarkdownInput.toggleWord(it, MdFormat.Bold) }; onChange(); true }
                                        // With no onPaste, or when it returns false, the result is
                                        // false and the field performs its own paste.
                                        Key.V -> onPaste?.invoke() ?: false
                                        else -> false
                                    }
                                },
                            textStyle = body,
                            visualTransformation = md,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            // Первый абзац и пустая заметка получают запас в три строки.
                            minLines = if (item !== first && !empty) 1 else 3,
                            cursorBrush = SolidColor(markColor),
                            decorationBox = { inner ->
                                Box {
                                    // The placeholder sits in the same Box as the field and is
                                    // drawn first, so the cursor and text render on top of it.
                                    if (empty) AppText(
                                        "Текст заметки", color = codeColor.copy(alpha = .7f), style = body,
                                    )
                                    inner()
                                }
                            },
                        )
                    }
                    is NoteDraft.Part.Picture -> Column(
                        Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    ) {
                        Box(Modifier.fillMaxWidth()) {
                            // The caller-supplied image slot receives full width and a 16dp
                            // rounded clip; how the image loads is left to that slot.
                            picture(item.url, Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)))
                            // Overlaid on the image's top-end corner. Clicking removes this part
                            // through the draft and then reports the change.
                            Box(
                                Modifier.align(Alignment.TopEnd).padding(8.dp).size(32.dp)
                                    .clip(CircleShape).background(Color.Black.copy(alpha = .55f))
                                    .semantics { role = Role.Button; contentDescription = "Убрать картинку" }
                                    .clickable(role = Role.Button) { draft.removePicture(item); onChange() },
                                contentAlignment = Alignment.Center,
                            ) {
                                // No content description on the icon, because the enclosing Box
                                // already carries the button semantics and label.
                                Icon(Icons.Outlined.Close, null, Modifier.size(18.dp), tint = Color.White)
                            }
                        }
                        // Newlines are replaced with spaces, so pasted multi-line text stays one
                        // line; for example "a\nb" is stored as "a b".
                        AppBasicTextField(
                            value = item.caption,
                            onValueChange = { item.caption = it.replace("\n", " "); onChange() },
                            singleLine = true,
                            textStyle = MaterialTheme.typography.bodySmall.copy(color = codeColor),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.TopStart) {
                                    // Shown only while the caption is empty and drawn beneath the
                                    // field, as in the text parts.
                                    if (item.caption.isEmpty()) AppText(
                                        "Подпись", style = MaterialTheme.typography.bodySmall,
                                        color = codeColor.copy(alpha = .6f),
                                    )
                                    inner()
                                }
                            },
                            cursorBrush = SolidColor(markColor),
                            modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 6.dp),
                        )
                    }
                    is NoteDraft.Part.Coming -> Row(
                        Modifier.fillMaxWidth().padding(vertical = 10.dp).heightIn(min = 120.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A Coming part has no text or image yet. The row keeps at least 120dp of
                        // height so the layout jumps less when the picture arrives.
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        AppText("Картинка загружается…", color = codeColor, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/** Панель форматирования с кнопкой скрытия клавиатуры. Подсветка активных кнопок
 *  берётся из [marks] (см. [ToolButtons]). */
@Composable
fun NoteToolbar(tools: NoteTools, marks: Set<MarkdownInput.Mark>, onHideKeyboard: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(28.dp)
    // The outer padding comes before barGlass, so the glass is inset from the screen edge; the
    // inner padding after it keeps the buttons off the rounded ends.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)
            .height(56.dp)
            .barGlass(shape, cardColor().copy(alpha = 0.72f))
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted spacer takes all remaining width and pushes the hide-keyboard button to the
        // far end.
        ToolButtons(tools, marks)
        Spacer(Modifier.weight(1f))
        // Never highlighted; it is an action with no formatting state behind it.
        ToolButton(Icons.Outlined.KeyboardHide, "Спрятать клавиатуру", lit = false, onHideKeyboard)
    }
}

/** Та же панель встроенной карточкой, с подсказкой по горячим клавишам справа. */
@Composable
fun NoteToolCard(tools: NoteTools, marks: Set<MarkdownInput.Mark>, modifier: Modifier = Modifier) {
    // Same buttons as NoteToolbar but inside a card and without a hide-keyboard button; the hint
    // text takes the trailing space instead.
    CardSurface(modifier.fillMaxWidth()) {
        Row(Modifier.height(48.dp).padding(horizontal = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ToolButtons(tools, marks)
            Spacer(Modifier.weight(1f))
            // Подсказка по горячим клавишам.
            AppText(
                "Ctrl+B · Ctrl+V — картинка",
                Modifier.padding(end = 10.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Общие кнопки формата для [NoteToolbar] и [NoteToolCard]. */
@Composable
private fun ToolButtons(tools: NoteTools, marks: Set<MarkdownInput.Mark>) {
    // Each button is lit when marks contains its matching Mark; with marks = {Bold}, only the bold
    // button is highlighted.
    ToolButton(Icons.Outlined.Title, "Заголовок", marks.contains(MarkdownInput.Mark.Heading), tools.heading)
    ToolButton(Icons.Outlined.FormatBold, "Жирный", marks.contains(MarkdownInput.Mark.Bold), tools.bold)
    ToolButton(Icons.AutoMirrored.Outlined.FormatListBulleted, "Список", marks.contains(MarkdownInput.Mark.Bullet), tools.bullet)
    ToolButton(Icons.Outlined.Checklist, "Чек-лист", marks.contains(MarkdownInput.Mark.Task), tools.task)
    // A thin vertical divider separates the text-format buttons from the picture button.
    Box(Modifier.padding(horizontal = 6.dp).width(1.dp).height(24.dp).background(MaterialTheme.colorScheme.outlineVariant))
    // The picture action is never lit, because marks has no picture state.
    ToolButton(Icons.Outlined.Image, "Картинка", lit = false, tools.picture)
}

/**
 * A 44dp circular tap target that is tinted with the accent at 16% alpha when lit; the semantics
 * report the label and the lit state as selected.
 */
@Composable
private fun ToolButton(icon: ImageVector, label: String, lit: Boolean, onClick: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    Box(
        Modifier.size(44.dp).clip(CircleShape)
            .background(if (lit) accent.copy(alpha = .16f) else Color.Transparent)
            // Not focusable, so a click leaves the cursor in the note.
            .focusProperties { canFocus = false }
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label; selected = lit },
        contentAlignment = Alignment.Center,
    ) {
        // The icon's tint follows the same lit flag as the background, so the highlight shows in
        // both the fill and the glyph.
        Icon(icon, null, Modifier.size(24.dp), tint = if (lit) accent else MaterialTheme.colorScheme.onSurface)
    }
}
