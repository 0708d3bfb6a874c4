/*
 * Runs sign-up by invite code as two steps: a code field and a button start account creation, and
 * once the server returns the credentials with the secret, the screen becomes the recovery-key
 * step. Remembered Compose state carries the flow: code, busy, error, and made, the pair whose
 * arrival switches the screen. onLoggedIn is reached only through the key step's confirm button,
 * so the user always sees the key before moving on.
 */
package com.zenmerex.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.TextButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * A new account on [server] by invite code. The account's recovery key is shown first
 * ([RecoveryKeyStep]); [onLoggedIn] gets the credentials once the user has kept it. [onBack]
 * returns to the other ways in.
 */
@Composable
fun InviteSignUp(server: String, onLoggedIn: (Credentials) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The new account and its secret, kept until the key has been shown.
    var made by remember { mutableStateOf<Pair<Credentials, ByteArray>?>(null) }

    // Once made is set, only the key step is composed and the function returns early, so the form
    // below is skipped.
    made?.let { (creds, secret) ->
        RecoveryKeyStep(SecretKeyFormat.format(secret)) { onLoggedIn(creds) }
        return
    }

    fun create() {
        // Guards against a second submission from either the keyboard action or the button, and
        // against a blank code.
        if (busy || code.isBlank()) return
        busy = true
        error = null
        scope.launch {
            try {
                // The code is trimmed and the server address normalised before the call. Success
                // stores the pair in made, which switches the screen to the key step.
                made = AuthService.createAccount(AuthService.normalizeServerUrl(server), code.trim())
            } catch (e: CancellationException) {
                // Rethrowing lets leaving the screen cancel the coroutine without the cancellation
                // being shown as an error. Any other failure becomes the message under the field.
                throw e
            } catch (e: Exception) {
                error = AuthService.signUpError(e)
            } finally {
                // busy is cleared on success, failure and cancellation alike.
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Editing the code clears any earlier error.
        AppTextField(
            code, { code = it; error = null }, Modifier.fillMaxWidth(),
            label = { AppText("Код приглашения") },
            isError = error != null,
            supportingText = error?.let { { AppText(it) } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { create() }),
            singleLine = true,
        )
        PillButton(
            if (busy) "Создаю аккаунт…" else "Создать аккаунт", onClick = ::create,
            enabled = !busy && code.isNotBlank(), modifier = Modifier.fillMaxWidth(),
            size = ButtonSize.Large,
        )
        TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
            AppText("Другой способ входа")
        }
    }
}
