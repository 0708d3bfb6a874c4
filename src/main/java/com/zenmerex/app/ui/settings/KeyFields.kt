/*
 * Two building blocks for account-connecting sheets: a single-line, password-masked key input and
 * a full-width connect button. In the field, a non-null error both shows its text underneath and
 * sets the error state. The button turns itself off while working, whatever enabled says.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.PillButton

/** A key pasted by hand: hidden as typed, with its [error] under it. */
@Composable
fun ApiKeyField(label: String, value: String, error: String?, placeholder: String, onChange: (String) -> Unit) {
    AppTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { AppText(label) },
        placeholder = { AppText(placeholder) },
        supportingText = error?.let { { AppText(it) } },
        isError = error != null,
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}

/** The sheet's connect button; while [working] it waits and can't be pressed again. */
@Composable
fun ConnectButton(working: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // enabled && !working: a request in flight always blocks a second press, and the label
    // switches to the waiting text.
    PillButton(if (working) "Подключаем…" else "Подключить", onClick, Modifier.fillMaxWidth(), enabled = enabled && !working)
}
