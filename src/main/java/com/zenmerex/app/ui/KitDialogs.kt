/*
 * Builds the app's dialogs and text fields on Material 3. AlertDialog is the base: the
 * confirm-remove and typed-phrase sheets feed it AppText bodies and kit TextButtons, and both it
 * and DayPickerDialog call CoversScene before showing their dialog. Destructive dialogs recolor
 * their confirm button by swapping primary for error in a local MaterialTheme. The field
 * composables take their container or text color from the theme, and PlainField layers a
 * placeholder under a bare AppBasicTextField. As in the button kit, alias parameters are resolved
 * first-non-null.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import androidx.compose.material3.AlertDialog as M3AlertDialog

/**
 * Диалог с вопросом. С [destructive] кнопка подтверждения красится цветом ошибки; с
 * [scrollableText] длинный текст прокручивается. Вторые имена: [confirm] — [confirmButton],
 * [dismiss] — [dismissButton], [message] — [text], [onDismiss] — [onDismissRequest].
 */
@Composable
fun AlertDialog(
    onDismissRequest: (() -> Unit)? = null,
    confirmButton: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    destructive: Boolean = false,
    scrollableText: Boolean = false,
    dismissOnClickOutside: Boolean = true,
    confirm: (@Composable () -> Unit)? = null,
    dismiss: (@Composable () -> Unit)? = null,
    message: (@Composable () -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // confirmButton beats confirm; with neither, the confirm slot is empty.
    val yes = confirmButton ?: confirm ?: {}
    // text beats message; with neither, the dialog has no body.
    val words = text ?: message
    CoversScene()
    // onDismissRequest beats onDismiss, and with neither, back and outside taps call an empty
    // lambda, so only the caller can close the dialog. The destructive theme sets primary to
    // error, so text buttons inside the confirm slot take the error color. A scrollable body is
    // capped at 360dp and scrolls beyond that, while shorter text is unaffected.
    M3AlertDialog(
        onDismissRequest = onDismissRequest ?: onDismiss ?: {},
        confirmButton = {
            if (destructive) MaterialTheme(scheme.copy(primary = scheme.error), content = yes) else yes()
        },
        modifier = modifier,
        dismissButton = dismissButton ?: dismiss,
        title = title,
        text = words?.let { w ->
            if (scrollableText) ({ Box(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) { w() } })
            else w
        },
        properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside),
    )
}

/**
 * Спрашивает, точно ли удалить: [title] — вопрос, [label] (или [dropConfirmLabel]) — надпись
 * кнопки, [note] (или [sub]) — что будет; с [list] каждая строка [note] идёт отдельным пунктом.
 */
@Composable
fun ConfirmRemoveSheet(
    title: String,
    label: String? = null,
    onConfirm: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    note: String? = null,
    sub: String? = null,
    dropConfirmLabel: String? = null,
    onDrop: (() -> Unit)? = null,
    list: Boolean = false,
) {
    // note beats sub; if both are null, the dialog has no body.
    val what = note ?: sub
    // Confirm closes the dialog first, then runs onConfirm or else onDrop. Its label falls back to
    // dropConfirmLabel and then a built-in word, and destructive paints it in the error color.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(title) },
        text = what?.let {
            {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // List mode splits the note on line breaks and drops blank lines, so "a\n\nb"
                    // becomes two bullets.
                    if (list) it.lines().filter(String::isNotBlank).forEach { line -> AppText("• $line") }
                    else AppText(it)
                }
            }
        },
        confirmButton = {
            TextButton({ onDismiss(); (onConfirm ?: onDrop)?.invoke() }) { AppText(label ?: dropConfirmLabel ?: "Удалить") }
        },
        dismissButton = { TextButton(onDismiss) { AppText("Отмена") } },
        destructive = true,
    )
}

/**
 * Подтверждение удаления прямо на странице: вопрос [heading], пояснение [text] и две кнопки —
 * «Отмена» ([onDismiss]) и опасная [label] ([onConfirm]).
 */
@Composable
fun ConfirmRemoveGroup(
    label: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    text: String? = null,
    heading: String? = null,
) {
    // heading and text are passed to Group, which wraps the row of two buttons.
    Group(heading, text) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each button has weight 1f, so the two split the row equally: Secondary for cancel,
            // Danger for the action.
            PillButton("Отмена", onDismiss, Modifier.weight(1f), ButtonKind.Secondary)
            PillButton(label, onConfirm, Modifier.weight(1f), ButtonKind.Danger)
        }
    }
}

/**
 * Необратимое действие, которое надо подтвердить, набрав фразу [phrase]: кнопка [confirmLabel]
 * доступна, только пока набранное совпадает с фразой ([phraseTyped]) и не идёт работа ([busy]).
 */
@Composable
fun ConfirmByTypingSheet(
    title: String,
    warning: String,
    phrase: String,
    confirmLabel: String,
    busy: Boolean = false,
    errorMessage: String? = null,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    cancelLabel: String = "Отмена",
) {
    // The typed text lives only while the sheet is composed, so reopening the sheet starts it
    // empty.
    var typed by remember { mutableStateOf("") }
    // ready is recomputed on every keystroke because typed is state; it needs phraseTyped to pass
    // and no work in progress.
    val ready = phraseTyped(typed, phrase) && !busy
    // While busy, back and outside taps are ignored and Cancel is disabled, so the sheet cannot be
    // closed during the work.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        title = { AppText(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                AppText(warning)
                AppText("Чтобы подтвердить, наберите: «$phrase»", color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
                // The field is disabled while busy, and its placeholder shows the phrase to be
                // typed.
                AppTextField(typed, { typed = it }, Modifier.fillMaxWidth(), singleLine = true, enabled = !busy, placeholder = { AppText(phrase) })
                errorMessage?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = quietStyle()) }
            }
        },
        confirmButton = {
            TextButton(onConfirm, enabled = ready) {
                // While busy, the spinner replaces the label and the button is disabled, because
                // ready is false.
                if (busy) CircularProgressIndicator(Modifier.heightIn(max = 18.dp), strokeWidth = 2.dp)
                else AppText(confirmLabel)
            }
        },
        dismissButton = { TextButton(onCancel, enabled = !busy) { AppText(cancelLabel) } },
        destructive = true,
        dismissOnClickOutside = !busy,
    )
}

/**
 * Выбор дня в календаре: [date] (или [today]) выбран сначала; [clearLabel] с [onClear] даёт кнопку
 * «без даты».
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayPickerDialog(
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
    date: LocalDate? = null,
    today: LocalDate? = null,
    title: String? = null,
    clearLabel: String? = null,
    onClear: (() -> Unit)? = null,
) {
    // date beats today, which beats the device's current day.
    val start = date ?: today ?: LocalDate.now()
    // The picker works in UTC milliseconds, so a day D is passed in as midnight UTC of D.
    val state = rememberDatePickerState(start.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
    CoversScene()
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                // Converting back through UTC returns the same day whatever the device's time
                // zone; onPick runs only when a day is selected, and the dialog always closes. The
                // Done button is enabled only while a day is selected.
                state.selectedDateMillis?.let { onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                onDismiss()
            }, enabled = state.selectedDateMillis != null) { AppText("Готово") }
        },
        dismissButton = {
            Row {
                // The clear button appears only when both clearLabel and onClear are given, and
                // onClear runs before the dialog closes.
                if (clearLabel != null && onClear != null) TextButton({ onClear(); onDismiss() }) { AppText(clearLabel) }
                TextButton(onDismiss) { AppText("Отмена") }
            }
        },
    ) {
        // The optional title gets its own padding inside the picker header.
        DatePicker(state, title = title?.let { { AppText(it, Modifier.padding(start = 24.dp, top = 16.dp)) } })
    }
}

/**
 * Поле ввода в цветах приложения. Вторые имена: [leading] — [leadingIcon], [trailing] —
 * [trailingIcon].
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    shape: Shape = RoundedCornerShape(14.dp),
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // leadingIcon beats leading and trailingIcon beats trailing. Every state uses the fieldColor()
    // container, and the unfocused and disabled indicators are transparent, so the outline shows
    // only when focused or in error.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon ?: leading,
        trailingIcon = trailingIcon ?: trailing,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = shape,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = fieldColor(),
            unfocusedContainerColor = fieldColor(),
            disabledContainerColor = fieldColor(),
            errorContainerColor = fieldColor(),
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/** [BasicTextField] с курсором и текстом в цветах темы по умолчанию. */
@Composable
fun AppBasicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    cursorBrush: Brush = SolidColor(MaterialTheme.colorScheme.primary),
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    // The ambient content color fills in only when textStyle has no color of its own; an explicit
    // color is kept.
    val ink = LocalContentColor.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = if (textStyle.color == Color.Unspecified) textStyle.copy(color = ink) else textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        onTextLayout = onTextLayout,
        cursorBrush = cursorBrush,
        decorationBox = decorationBox,
    )
}

/** [AppBasicTextField] для текста с выделением и разметкой. */
@Composable
fun AppBasicTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    minLines: Int = 1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    cursorBrush: Brush = SolidColor(MaterialTheme.colorScheme.primary),
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    val ink = LocalContentColor.current
    // Unlike the String overload, this one forwards minLines to BasicTextField.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = if (textStyle.color == Color.Unspecified) textStyle.copy(color = ink) else textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        minLines = minLines,
        visualTransformation = visualTransformation,
        onTextLayout = onTextLayout,
        cursorBrush = cursorBrush,
        decorationBox = decorationBox,
    )
}

/** Поле без рамки и фона (заголовок и текст заметки); [placeholder] виден, пока поле пусто. */
@Composable
fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    textStyle: TextStyle,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
) {
    // The decorationBox holds only the placeholder and the text, so the field has no border,
    // background or padding.
    AppBasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        decorationBox = { inner ->
            Box {
                // The placeholder uses the same style in the same Box as the text, so it lines up
                // with where typing starts, at 0.6 alpha. When there is text and minLines is above
                // 1, an empty AppText with minLines keeps the height, because the String overload
                // of AppBasicTextField takes no minLines.
                if (value.isEmpty()) AppText(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), style = textStyle, minLines = minLines)
                else if (minLines > 1) AppText("", style = textStyle, minLines = minLines)
                // The inner text field is drawn last, so it lies over the placeholder or spacer.
                inner()
            }
        },
    )
}
