package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenuItem

// Описание поля ввода сообщения для доступности.
private fun SemanticsPropertyReceiver.composerTextAreaSemantics() {
    contentDescription = "Сообщение"
}

/**
 * Оформление поля ввода: плейсхолдер показывается поверх поля, пока текст пуст.
 */
private fun composerTextAreaDecorationBox(
    value: TextFieldValue,
    placeholder: String,
): @Composable (inner: @Composable () -> Unit) -> Unit = { inner ->
    Box(Modifier) {
        // The placeholder is drawn before inner() in the same Box, so the field's cursor and text
        // sit above it. It shows only while the text is empty, not merely while the field is
        // unfocused.
        if (value.text.isEmpty()) AppText(
            placeholder,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textStyle = MaterialTheme.typography.bodyLarge,
        )
        // inner is the editable text itself.
        inner()
    }
}

@Composable
private fun tableMenuItem(
    openDelegate: MutableState<Boolean>,
    label: String,
    enabled: Boolean = true,
    checked: Boolean = false,
    action: () -> Unit,
) {
    // action() runs before the menu closes, so if it throws, the menu stays open.
    DropdownMenuItem(
        text = { AppText(label) },
        onClick = {
            action()
            openDelegate.value = false
        },
        trailingIcon = if (checked) {
            { Icon(Icons.Filled.Check, null) }
        } else null,
        enabled = enabled,
    )
}

// Пункт меню, открывающий подменю.

@Composable
private fun tableMenuPageItem(
    pageDelegate: MutableState<MenuPage>,
    label: String,
    to: MenuPage,
) {
    // This only switches the page and keeps the menu open. It has no enabled flag, so it can
    // always be tapped.
    DropdownMenuItem(
        text = { AppText(label) },
        onClick = { pageDelegate.value = to },
        trailingIcon = { Icon(Icons.Filled.ChevronRight, null) },
    )
}

// «Назад» возвращает на страницу MenuPage.Table.

@Composable
private fun tableMenuBack(
    pageDelegate: MutableState<MenuPage>,
    label: String,
) {
    DropdownMenuItem(
        text = { AppText(label) },
        onClick = { pageDelegate.value = MenuPage.Table },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) },
    )
}
