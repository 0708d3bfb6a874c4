package com.zenmerex.app.ui.settings;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.Column;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.DisposableEffect;
import androidx.compose.runtime.LaunchedEffect;
import androidx.compose.runtime.getValue;
import androidx.compose.runtime.mutableIntStateOf;
import androidx.compose.runtime.mutableStateOf;
import androidx.compose.runtime.remember;
import androidx.compose.runtime.rememberCoroutineScope;
import androidx.compose.runtime.setValue;
import androidx.compose.ui.unit.dp;

import com.zenmerex.app.core.auth.ContourPairing;
import com.zenmerex.app.core.auth.DevicePairing;
import com.zenmerex.app.core.net.ErrorText;
import com.zenmerex.app.core.net.hostOf;
import com.zenmerex.app.core.sync.HappierClient;
import com.zenmerex.app.ui.Notice;

import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.delay;
import kotlinx.coroutines.isActive;
import kotlinx.coroutines.launch;

@Composable
fun JoinDeviceBlock(
    client: HappierClient,
    onDone: (() -> Unit)? = {},
    onJoined: ((String) -> Unit)? = {},
    onBusy: ((Boolean) -> Unit)? = {},
    embedded: Boolean = false,
    renewForMs: Long = if (embedded) 30 * 60_000L else 5 * 60_000L,
    preview: DevicePairing.Invite? = null,
    previewStatus: ContourPairing.Status? = null,
) {
    val offer = remember(client) { DevicePairing.Offer(client.creds) }
    val scope = rememberCoroutineScope()
    // Accounts served from a desktop node pair new phones on that desktop.
    val onPc = hostOf(client.creds.serverUrl).endsWith(".node.example")
    var attempt by remember { mutableIntStateOf(0) }
    var invite by remember { mutableStateOf(preview) }
    var status by remember { mutableStateOf(previewStatus) }
    var error by remember { mutableStateOf<String?>(null) }
    var errorTitle by remember { mutableStateOf("Не удалось начать") }
    var busy by remember { mutableStateOf(false) }
    var joined by remember { mutableStateOf<String?>(null) }
    var forged by remember { mutableStateOf(false) }
    // openedAt marks the start of the renewal window, while madeAt marks when the current code was
    // issued.
    var openedAt by remember { mutableStateOf(System.currentTimeMillis()) }
    var madeAt by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(attempt) {
        // Preview mode and desktop-served accounts never start an offer, so no network calls are
        // made.
        if (preview == null && !onPc) {
            invite = null
            status = null
            error = null
            runCatching { offer.start() }.onFailure { e ->
                errorTitle = "Не удалось начать"
                error = ErrorText.of(e, "Нет связи с сервером").replaceFirstChar { it.uppercase() }
                // invite stays null here, so only the failure panel shows (PairingStarting needs
                // error == null).
                return@LaunchedEffect
            }.onSuccess { fresh ->
                madeAt = System.currentTimeMillis()
                invite = fresh
                // Polling ends when the effect is cancelled, a join is recorded, or a terminal
                // branch below returns.
                while (isActive && joined == null) {
                    // A failed poll yields null. The last known status is kept for display, but
                    // qrNext still sees the null.
                    val s = runCatching { offer.status(fresh) }.getOrNull()
                    // A forged request cancels the invite and stops polling. The forged flag stays
                    // set until the user retries.
                    if (s is ContourPairing.Status.Requested &&
                        DevicePairing.check(fresh, s) is DevicePairing.Request.Forged
                    ) {
                        forged = true
                        runCatching { offer.cancel(fresh) }
                        return@LaunchedEffect
                    }
                    if (s != null) status = s
                    when (ContourPairing.qrNext(
                        status = s,
                        nowMs = System.currentTimeMillis(),
                        madeAtMs = madeAt,
                        expiresAtMs = fresh.expiresAt,
                        openedAtMs = openedAt,
                        renewForMs = renewForMs,
                    )) {
                        ContourPairing.QrNext.Wait -> delay(1_500)
                        ContourPairing.QrNext.Renew -> {
                            // Restart the effect to issue a fresh code.
                            delay(500)
                            // Bumping attempt restarts the effect keyed on it. openedAt stays
                            // unchanged, so automatic renewals all count against the same
                            // renewForMs window.
                            attempt++
                            return@LaunchedEffect
                        }
                        ContourPairing.QrNext.Expired -> {
                            // Gone shows PairingGone, whose retry restarts with a fresh window.
                            status = ContourPairing.Status.Gone
                            return@LaunchedEffect
                        }
                    }
                }
            }
        }
    }
    fun again() {
        // A manual retry starts a new renewal window, unlike automatic renewal.
        openedAt = System.currentTimeMillis()
        attempt++
    }
    fun close() {
        if (preview == null) {
            // Only an invite nobody has joined is cancelled. After a join there is nothing left to
            // withdraw.
            invite?.takeIf { joined == null }?.let { scope.launch { runCatching { offer.cancel(it) } } }
        }
        // The embedded block never closes. It issues a new code instead.
        if (embedded) again() else onDone?.invoke()
    }
    DisposableEffect(Unit) {
        onDispose {
            if (preview == null) {
                // The scope from rememberCoroutineScope is cancelled when this block leaves
                // composition, so cancelling the open invite here runs on GlobalScope.
                invite?.takeIf { joined == null }?.let { GlobalScope.launch { runCatching { offer.cancel(it) } } }
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val s = status
        val i = invite
        when {
            onPc -> Notice(
                text = "Ваш аккаунт живёт на компьютере со своим сервером. Новый телефон подключите на том компьютере: Настройки → «Аккаунт и устройства» → «Подключить телефон».",
            )
            joined != null -> PairingJoined(
                clientHint = "«${joined}» вошло в ваш аккаунт.",
                onDone = if (embedded) null else { { close() } },
            )
            forged || (s is ContourPairing.Status.Requested && i != null &&
                DevicePairing.check(i, s) is DevicePairing.Request.Forged) -> PairingForged { forged = false; again() }
            s is ContourPairing.Status.Requested && i != null -> {
                val req = DevicePairing.check(i, s)
                // Requests that are neither Genuine nor Forged render nothing here.
                if (req is DevicePairing.Request.Genuine) {
                    PairingRequest(
                        clientHint = req.name,
                        code = req.code,
                        busy = busy,
                        onDeny = { close() },
                        onAllow = {
                            scope.launch {
                                // busy and onBusy are cleared after both success and failure.
                                onBusy?.invoke(true)
                                busy = true
                                runCatching {
                                    offer.complete(i, req)
                                }.onFailure { e ->
                                    val text = ErrorText.of(e, "не удалось")
                                    errorTitle = "Не удалось разрешить"
                                    error = text.replaceFirstChar { it.uppercase() }
                                }.onSuccess {
                                    joined = req.name
                                    onJoined?.invoke(req.name)
                                }
                                busy = false
                                onBusy?.invoke(false)
                            }
                            Unit
                        },
                    )
                }
            }
            s is ContourPairing.Status.Gone -> PairingGone { again() }
            i != null -> {
                val link = i.webLink()
                PairingQr(
                    link = link,
                    embedded = embedded,
                    hint = "На новом телефоне откройте ZenmeRex → «Войти по QR-коду» и наведите камеру. Нет ZenmeRex — камера откроет страницу загрузки. " +
                        if (embedded) "Истёкший код сменится новым сам; код подходит одному телефону." else {
                            val left = openedAt + renewForMs - System.currentTimeMillis()
                            // Rounds the remaining time up to whole minutes and clamps it to 1..5.
                            // For example, 125_000 ms left gives (125_000 + 59_999) / 60_000 = 3,
                            // and a negative remainder still shows 1.
                            val minutes = ((left + 59_999) / 60_000L).coerceIn(1, 5)
                            "QR действует $minutes мин и подходит одному телефону."
                        },
                )
            }
            error == null -> PairingStarting()
        }
        error?.let { text ->
            PairingFailed(message = text, onRetry = { again() }, title = errorTitle)
        }
    }
}
