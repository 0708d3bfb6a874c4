/*
 * Holds the recovery-key parts of sign-in and sign-up: a monospace one-line input for typing a
 * key, the message for a failed key sign-in, and the screen that shows a new account's key once,
 * with copy and confirm buttons. keyLoginError turns any failure into text that fits the field's
 * error slot. Nothing here stores the key: RecoveryKeyStep only shows it, puts it on the clipboard
 * on request and reports when the user moves on.
 */
package com.zenmerex.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.theme.monoStyle

/** The recovery-key input of the sign-in screen: one line, [error] under it, Enter runs [onDone]. */
@Composable
fun RecoveryKeyField(value: String, onValueChange: (String) -> Unit, error: String?, onDone: () -> Unit) {
    // Characters capitalization only asks the keyboard for capital letters; the typed value
    // reaches onValueChange unchanged, in whatever case it was entered. The supporting text
    // appears only when error is non-null.
    AppTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        label = { AppText("Ключ восстановления") },
        placeholder = { AppText("XXXXX-XXXXX-…") },
        textStyle = monoStyle,
        isError = error != null,
        supportingText = error?.let { { AppText(it) } },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
    )
}

/** The text for a recovery-key sign-in the server refused or could not take. */
fun keyLoginError(e: Throwable): String =
    // The server knows no account for this key: it refuses it, or would open a new one only with an invite.
    if ((e as? HttpException)?.let { it.code == 401 || it.code == 403 || it.errorCode == "signup-disabled" } == true) {
        "Ключ не подошёл: на этом сервере нет аккаунта с таким ключом. Проверьте ключ и адрес сервера."
    } else {
        // An HttpException with any other code, for example 500, and every failure that is not an
        // HttpException, such as a network error, lands here with the generic fallback text. A
        // 401, a 403 or the error code signup-disabled gets the key-specific message above.
        ErrorText.of(e, "Не удалось войти")
    }

/**
 * A newly made account's recovery key, shown once: the only way back into the account on another
 * device. [onDone] moves on once the user has kept it.
 */
@Composable
fun RecoveryKeyStep(key: String, onDone: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // copied lives only while this step is shown and is never reset, so after one tap the button
    // keeps its copied label and icon.
    var copied by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AppText("Ключ восстановления", style = MaterialTheme.typography.headlineMedium)
        AppText(
            "Сохраните его: с ним вы войдёте в этот аккаунт на другом компьютере или телефоне. " +
                "Сервер ключ не хранит — потерянный ключ не восстановить.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = quietStyle(),
        )
        CardSurface(Modifier.fillMaxWidth()) {
            // The key is set in the monospace style, as in the input field, so it reads the same
            // way the user will later type it.
            AppText(key, Modifier.padding(20.dp), style = monoStyle)
        }
        // Copying puts the key on the system clipboard as plain text.
        PillButton(
            if (copied) "Ключ скопирован" else "Скопировать ключ",
            onClick = { clipboard.setText(AnnotatedString(key)); copied = true },
            kind = ButtonKind.Secondary,
            icon = if (copied) Icons.Outlined.CheckCircle else Icons.Outlined.ContentCopy,
        )
        // Confirming does not depend on copying; the user can move on without tapping the copy
        // button.
        PillButton(
            "Я сохранил ключ", onClick = onDone,
            modifier = Modifier.fillMaxWidth(), size = ButtonSize.Large,
        )
    }
}
