/*
 * Renders a desktop sign-in screen with three ways in: scanning a QR code with a phone that is
 * already signed in, typing a recovery key, or signing up with an invite. Remembered state flags
 * decide which form is shown. A LaunchedEffect is keyed on the server, a retry counter and the two
 * form flags. It registers a link request, shows its deep link as a QR code and waits for
 * credentials, and it starts over after an empty wait or an error. Key login runs in the
 * composition's coroutine scope. Two composable lambdas, ways and qr, are placed side by side or
 * stacked, depending on the width and the active form.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.QrCode
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.login.InviteSignUp
import com.zenmerex.app.ui.login.RecoveryKeyField
import com.zenmerex.app.ui.login.keyLoginError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Desktop login. From 900dp wide the ways to connect sit on the left and the QR on the right;
 *  narrower, they stack in one column.
 *
 *  [onCancel] and [onBack] add a way back; [initialServer] replaces the default server. */
@Composable
fun DesktopLoginScreen(
    onLoggedIn: (Credentials) -> Unit,
    /** Pins the QR link instead of requesting one from the server. */
    preview: String? = null,
    /** Shows a back button and handles back; takes precedence over [onBack]. */
    onCancel: (() -> Unit)? = null,
    /** Server to start on instead of the default one. */
    initialServer: String? = null,
    /** Start on the recovery-key form. */
    withSecret: Boolean = false,
    /** Back button and back handling used when [onCancel] is not set. */
    onBack: (() -> Unit)? = null,
    /** Receives the credentials of a QR sign-in; [onLoggedIn] is used when it is not set. */
    onLoggedInByPhone: ((Credentials) -> Unit)? = null,
) {
    // Coroutines launched from this scope are cancelled when the screen leaves the composition, so
    // a key login still in flight stops with it.
    val scope = rememberCoroutineScope()
    // This is the applied server address. The QR effect is keyed on it, so every change starts a
    // fresh link request.
    var server by remember { mutableStateOf(initialServer ?: "https://server.example") }
    // The text field edits this draft rather than server, so typing does not restart the QR flow.
    // Only the apply button copies the draft over.
    var serverDraft by remember { mutableStateOf(server) }
    // When either this flag or byInvite is true, the QR effect returns without a request and the
    // layout is forced into one column.
    var useSecret by remember { mutableStateOf(withSecret) }
    var byInvite by remember { mutableStateOf(false) }
    var secret by remember { mutableStateOf("") }
    // This is true while a key login is in flight. It disables the login button and the field's
    // done action, so a second login cannot start.
    var busy by remember { mutableStateOf(false) }
    // One error slot is shared by every flow. Each switch between forms clears it so a stale
    // message does not carry over.
    var error by remember { mutableStateOf<String?>(null) }
    // The deep link for the phone to open, shown as a QR code.
    var link by remember { mutableStateOf<String?>(null) }
    // Bumped to request a new link after a wait without credentials or after an error.
    var round by remember { mutableIntStateOf(0) }
    // This switches the copy button's label once the link has been copied.
    var copied by remember { mutableStateOf(false) }

    // The key is parsed locally first, so a malformed key gets a message and never reaches the
    // network. This is called from the login button and from the key field's done action.
    fun loginWithSecret() {
        val bytes = SecretKeyFormat.parse(secret)
        if (bytes == null) {
            error = "Ключ не распознан. Нужен ключ восстановления — группы по 5 символов."
            return
        }
        // The error is cleared and busy is set before launching, so the button is disabled at
        // once, before the coroutine runs.
        error = null
        busy = true
        scope.launch {
            // Failures from the login call or from onLoggedIn are turned into text by
            // keyLoginError. The finally block resets busy whether the login succeeds or fails.
            try {
                onLoggedIn(AuthService.loginWithSecret(AuthService.normalizeServerUrl(server), bytes))
            } catch (e: Exception) {
                error = keyLoginError(e)
            } finally {
                busy = false
            }
        }
    }

    // QR flow: register a link, show it and wait for the credentials.
    LaunchedEffect(server, round, useSecret, byInvite) {
        // A pinned preview skips the network entirely. Because round is not bumped, the effect
        // does not run again on its own.
        if (preview != null) {
            link = preview
            return@LaunchedEffect
        }
        // On the key or invite form no request is made. Switching back changes a key of the
        // effect, which starts it again.
        if (useSecret || byInvite) return@LaunchedEffect
        // Setting link to null shows the spinner in place of the old QR until the new request has
        // registered.
        link = null
        error = null
        // A new request object is made on each run, so a retry never reuses an expired link.
        val req = AuthService.AppLinkRequest(AuthService.normalizeServerUrl(server))
        try {
            req.register()
            link = req.deepLink
            // A null result means the wait ended without credentials. Control then falls through
            // to round++, which starts a new request.
            val creds = req.await()
            if (creds != null) {
                (onLoggedInByPhone ?: onLoggedIn)(creds)
                return@LaunchedEffect
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the text before " — " is kept. For example, "Timeout — details" becomes
            // "Timeout. Повторим через 10 секунд.", and the retry follows the 10 second pause.
            error = ErrorText.of(e).substringBefore(" — ") + ". Повторим через 10 секунд."
            delay(10_000)
        }
        // Changing round changes a key of the effect, so Compose cancels this run and launches a
        // new one.
        round++
    }

    // MARK: The ways to connect.
    val ways: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // onCancel wins over onBack. The back handler exists only while this branch is
            // composed.
            if (onCancel != null) {
                BackHandler { onCancel() }
                TextButton(onClick = onCancel, contentPadding = PaddingValues(0.dp)) {
                    Text("К серверам", style = MaterialTheme.typography.bodyMedium)
                }
            } else if (onBack != null) {
                BackHandler { onBack() }
                TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
                    Text("К агентам", style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The title reads "Ещё один сервер" only when onCancel is set; otherwise it shows the
            // app name.
            AppText(
                if (onCancel != null) "Ещё один сервер" else "ZenmeRex",
                style = largeTitleStyle().copy(fontSize = 40.sp, lineHeight = 46.sp),
            )
            AppText(
                "Агенты Claude, Codex и другие работают на ваших компьютерах, а писать им можно отсюда и с телефона.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )

            // The invite form replaces the key and QR controls. Its close callback returns to the
            // previous form and clears the error.
            if (byInvite) {
                InviteSignUp(server, onLoggedIn, { byInvite = false; error = null })
            } else if (useSecret) {
                // The done action uses the same guard as the button's enabled state, so pressing
                // Enter cannot start a second login or submit a blank key.
                RecoveryKeyField(secret, { secret = it; error = null }, error, onDone = { if (!busy && secret.isNotBlank()) loginWithSecret() })
                PillButton(
                    if (busy) "Вхожу…" else "Войти", onClick = ::loginWithSecret,
                    enabled = !busy && secret.isNotBlank(), modifier = Modifier.fillMaxWidth(),
                    size = ButtonSize.Large,
                )
            }

            // The switcher is hidden on the invite form, where the way out is InviteSignUp's own
            // close callback.
            if (!byInvite) {
                // Switches between QR and recovery-key sign-in, plus sign-up by invite.
                Group {
                    if (useSecret) {
                        NavRow("Войти по QR-коду с телефона", icon = Icons.Outlined.QrCode2, hue = Hue.Blue) {
                            useSecret = false; error = null
                        }
                    } else {
                        NavRow("Войти ключом восстановления", icon = Icons.Outlined.Key, hue = Hue.Amber) {
                            useSecret = true; error = null
                        }
                    }
                    NavRow("Создать аккаунт по приглашению", icon = Icons.Outlined.PersonAdd, hue = Hue.Green) {
                        byInvite = true; error = null
                    }
                }
            }
            // On the key form the error is shown by RecoveryKeyField.
            if (!useSecret) {
                // Errors from the QR flow show up here.
                error?.let {
                    AppText(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                AppTextField(
                    serverDraft, { serverDraft = it }, Modifier.weight(1f),
                    label = { Text("Сервер") },
                    singleLine = true,
                )
                Spacer(Modifier.width(10.dp))
                PillButton(
                    "Применить", onClick = { server = serverDraft.trim() },
                    kind = ButtonKind.Secondary,
                    enabled = serverDraft.trim() != server && serverDraft.isNotBlank(),
                )
            }
        }
    }

    // MARK: The QR, with its reason.
    val qr: @Composable () -> Unit = {
        CardSurface(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AppText(
                    "Войдите с телефона",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                AppText(
                    "Настройки → «Подключить компьютер»",
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The box has a fixed 240dp size, so the layout does not jump when the spinner is
                // replaced by the QR code.
                Box(Modifier.padding(vertical = 12.dp).size(240.dp), contentAlignment = Alignment.Center) {
                    link?.let { QrCode(it, Modifier.fillMaxSize()) }
                        ?: CircularProgressIndicator()
                }
                AppText(
                    "Код обновляется сам. Ключ шифруется для этого компьютера, сервер его не видит.",
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    align = TextAlign.Center,
                )
                // The copyable alternative for a phone that cannot scan.
                link?.let { shown ->
                    val label = if (copied) "Ссылка скопирована" else "Скопировать ссылку вместо QR"
                    // The lambda is remembered per link, so after a new link arrives the button
                    // copies that link rather than the previous one.
                    val copy = remember(shown) {
                        {
                            DesktopClipboard.copy(shown)
                            copied = true
                        }
                    }
                    PillButton(
                        label, onClick = copy, kind = ButtonKind.Secondary, size = ButtonSize.Small,
                        icon = Icons.Outlined.ContentCopy,
                    )
                }
            }
        }
    }

    // Side by side from 900dp wide; narrower, or on the key and invite forms, one column.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Two columns need both at least 900dp of width and the QR mode. The key and invite
            // forms always stack, even on a wide window.
            val side = maxWidth >= 900.dp && !useSecret && !byInvite
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 48.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                if (side) {
                    // The row is capped at 1180dp, and its two equal weights split the space
                    // evenly after the 48dp gap.
                    Row(
                        Modifier.widthIn(max = 1180.dp).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(48.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { ways() }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { qr() }
                    }
                } else {
                    // The single column is capped at 640dp so the fields do not stretch across a
                    // wide window.
                    Column(
                        Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ways()
                        // The QR card is left out on the key and invite forms, matching the QR
                        // effect, which makes no request there.
                        if (!useSecret && !byInvite) qr()
                    }
                }
            }
        }
    }
}
