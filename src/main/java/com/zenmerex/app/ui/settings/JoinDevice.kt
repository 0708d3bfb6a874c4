/*
 * Builds the Compose screens for pairing a new phone to the signed-in account through a QR invite.
 * ConnectPhoneBlock picks either a host-provided own-server flow or JoinDeviceBlock.
 * JoinDeviceBlock creates an invite through one DevicePairing.Offer and polls its status in a
 * LaunchedEffect keyed on an attempt counter. It then renders one of the Pairing* screens from
 * that shared state, and incrementing attempt is how every restart happens. An invite that nobody
 * joined is cancelled through the offer when the user closes or the block leaves composition, and
 * the private helpers at the end run similar close, busy and approve steps over explicit
 * MutableState parameters.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import java.awt.image.BufferedImage
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.GppBad
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.inkOn
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.TimerOff
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import com.zenmerex.app.ui.QrCode
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.PhoneAndroid
import com.zenmerex.app.ui.CodeDigits
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.quietStyle

/**
 * Own-server phone-pairing entry point, provided by the host. When present and
 * THIS phone is signed in to an own-server host, [ConnectPhoneBlock] uses it
 * instead of [JoinDeviceBlock].
 *
 * Parameters: `embedded` · `onJoined` (outcome tag) · `onDone` (close/continue) ·
 * `onBusy` (busy signal).
 */
val LocalOwnServerPhonePairing =
    staticCompositionLocalOf<
        (@Composable (
            embedded: Boolean,
            onJoined: (String) -> Unit,
            onDone: () -> Unit,
            onBusy: (Boolean) -> Unit,
        ) -> Unit)?
    > { null }

/** IO scope that is not tied to any composable, so work launched on it keeps
 *  running after the UI that started it goes away. */
internal val leftBehind: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Own-server hosts go through the host-provided pairing; everything else uses the
 *  regular join flow. */
@Composable
fun ConnectPhoneBlock(
    client: HappierClient,
    embedded: Boolean = false,
    onJoined: (String) -> Unit = {},
    onDone: () -> Unit = {},
    onBusy: (Boolean) -> Unit = {},
) {
    // own stays null unless a host provides LocalOwnServerPhonePairing, because the local's
    // default is null.
    val own = LocalOwnServerPhonePairing.current
    // The provider alone is not enough: only hosts ending in ".node.zenmerex" use it, and all
    // others fall back to the regular join flow.
    if (own != null && hostOf(client.creds.serverUrl).endsWith(".node.zenmerex")) {
        // Arguments go in the order the provider's lambda type declares: embedded, onJoined,
        // onDone, onBusy.
        own(embedded, onJoined, onDone, onBusy)
    } else {
        // JoinDeviceBlock takes onDone before onJoined, so this positional order differs from the
        // provider's. renewForMs falls to its default, which is 30 minutes when embedded and 5
        // otherwise.
        JoinDeviceBlock(client, onDone, onJoined, onBusy, embedded)
    }
}

/**
 * Modal variant that wraps a non-embedded JoinDeviceBlock in an AdaptiveSheet and feeds the
 * block's busy signal back, so the sheet can refuse dismissal mid-step. onJoined is a no-op here,
 * so after success the sheet closes only through the Done button's onDone.
 */
@Composable
fun ConnectPhoneSheet(
    client: HappierClient,
    onDone: () -> Unit,
    preview: DevicePairing.Invite? = null,
    previewStatus: ContourPairing.Status? = null,
) {
    var busy by remember { mutableStateOf(false) }
    // Dismissing is ignored while a pairing step is running.
    AdaptiveSheet({ if (!busy) onDone() }) {
        // Positional arguments are onDone, a no-op onJoined, onBusy into busy, embedded false and
        // renewForMs 0. With renewForMs 0, the QR text's minute count starts from openedAt minus
        // now, which is at most 0, so it rounds to 0 or below and coerceIn lifts it to 1.
        JoinDeviceBlock(client, onDone, {}, { busy = it }, false, 0L, preview, previewStatus)
    }
}

/**
 * Runs one pairing session and draws the screen for its current state. When preview is non-null,
 * the effect makes no network calls, and the preview invite and status are shown as given. Closing
 * and disposal also skip cancelling in that case.
 */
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
    // Remembered per client, so start, status, approve and cancel all go through the same Offer
    // across recompositions and restarts. A new client creates a new Offer.
    val offer = remember(client) { DevicePairing.Offer(client.creds) }
    val scope = rememberCoroutineScope()
    // Accounts served from a desktop node pair new phones on that desktop.
    val onPc = hostOf(client.creds.serverUrl).endsWith(".node.example")
    // attempt is the LaunchedEffect key: each increment cancels the running poll loop and starts a
    // fresh invite.
    var attempt by remember { mutableIntStateOf(0) }
    var invite by remember { mutableStateOf(preview) }
    var status by remember { mutableStateOf(previewStatus) }
    var error by remember { mutableStateOf<String?>(null) }
    // Kept apart from error because start failures and approve failures show different titles over
    // the same panel.
    var errorTitle by remember { mutableStateOf("Не удалось начать") }
    var busy by remember { mutableStateOf(false) }
    // Holds the approved device's name. A non-null value ends the poll loop, switches the screen
    // to PairingJoined, and stops close and dispose from cancelling the invite.
    var joined by remember { mutableStateOf<String?>(null) }
    var forged by remember { mutableStateOf(false) }
    // openedAt is when the user last asked for a code through again(); madeAt is when the current
    // invite was created. qrNext receives both, so automatic renewals update madeAt but leave
    // openedAt, and with it the renewal window and the shown minutes, unchanged.
    var openedAt by remember { mutableStateOf(System.currentTimeMillis()) }
    var madeAt by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(attempt) {
        if (preview == null && !onPc) {
            // Clearing first makes the screen fall back to the starting spinner instead of the
            // previous code while a new invite is created.
            invite = null
            status = null
            error = null
            runCatching { offer.start() }.onFailure { e ->
                errorTitle = "Не удалось начать"
                // The second argument is the fallback text for ErrorText. The first character is
                // uppercased so the message reads as a sentence in the panel.
                error = ErrorText.of(e, "Нет связи с сервером").replaceFirstChar { it.uppercase() }
                // Ends the effect with invite still null. The failure panel's again() restarts it.
                return@LaunchedEffect
            }.onSuccess { fresh ->
                madeAt = System.currentTimeMillis()
                invite = fresh
                // joined is read through its State on every pass, so an approval finished in
                // another coroutine ends the loop at the next check.
                while (isActive && joined == null) {
                    // A failed status call becomes null. The loop does not stop here; it still
                    // asks qrNext, passing null.
                    val s = runCatching { offer.status(fresh) }.getOrNull()
                    // A request that fails the check against this invite marks the session forged,
                    // cancels the invite so it cannot be approved, and stops polling.
                    if (s is ContourPairing.Status.Requested &&
                        DevicePairing.check(fresh, s) is DevicePairing.Request.Forged
                    ) {
                        forged = true
                        runCatching { offer.cancel(fresh) }
                        return@LaunchedEffect
                    }
                    // A null result leaves the last shown status in place.
                    if (s != null) status = s
                    when (ContourPairing.qrNext(
                        status = s,
                        now = System.currentTimeMillis(),
                        madeAt = madeAt,
                        expiresAt = fresh.expiresAt,
                        openedAt = openedAt,
                        renewForMs = renewForMs,
                    )) {
                        // Polls again after 1.5 s.
                        ContourPairing.QrNext.Wait -> delay(1_500)
                        ContourPairing.QrNext.Renew -> {
                            // Restart the effect to issue a fresh code.
                            delay(500)
                            attempt++
                            return@LaunchedEffect
                        }
                        // Shows PairingGone and stops polling without cancelling the invite. The
                        // user restarts through that screen's action.
                        ContourPairing.QrNext.Expired -> {
                            status = ContourPairing.Status.Gone
                            return@LaunchedEffect
                        }
                    }
                }
            }
        }
    }
    // Resets openedAt, so the renewal window and the shown minutes start over, then bumps the
    // effect key. error is cleared later, by the restarted effect.
    fun again() {
        openedAt = System.currentTimeMillis()
        attempt++
    }
    // Cancels an unjoined invite in the background, then either shows a new code (embedded) or
    // hands control back through onDone. Previews are skipped because the effect never started
    // them.
    fun close() {
        if (preview == null) {
            invite?.takeIf { joined == null }?.let { scope.launch { runCatching { offer.cancel(it) } } }
        }
        if (embedded) again() else onDone?.invoke()
    }
    // Keyed on Unit, so it is set up once. onDispose reads invite and joined through their states
    // at dispose time, so it targets whichever invite is current when the block leaves.
    // GlobalScope is used because the block's remembered scope is cancelled by then.
    DisposableEffect(Unit) {
        onDispose {
            if (preview == null) {
                invite?.takeIf { joined == null }?.let { GlobalScope.launch { runCatching { offer.cancel(it) } } }
            }
        }
    }
    // The when branches are in priority order, and the error panel is drawn under whichever branch
    // matched. The starting spinner is the exception: it is suppressed whenever an error exists.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val s = status
        val i = invite
        when {
            onPc -> Notice(
                text = "Ваш аккаунт живёт на компьютере со своим сервером. Новый телефон подключите на том компьютере: Настройки → «Аккаунт и устройства» → «Подключить телефон».",
            )
            joined != null -> PairingJoined(
                text = "«${joined}» вошло в ваш аккаунт.",
                onDone = if (embedded) null else { { close() } },
            )
            // Checks the live status as well as the flag, so a forged request that arrives through
            // previewStatus, where no effect runs, is still caught.
            forged || (s is ContourPairing.Status.Requested && i != null &&
                DevicePairing.check(i, s) is DevicePairing.Request.Forged) -> PairingForged { forged = false; again() }
            // Only a Genuine result draws the approval card; any other check result draws nothing
            // in this branch.
            s is ContourPairing.Status.Requested && i != null -> {
                val req = DevicePairing.check(i, s)
                if (req is DevicePairing.Request.Genuine) {
                    PairingRequest(
                        device = req.name,
                        code = req.code,
                        busy = busy,
                        onDecline = { close() },
                        onApprove = {
                            scope.launch {
                                // Busy is raised locally, which disables the approve button, and
                                // also to the caller, which lets a sheet refuse dismissal.
                                onBusy?.invoke(true)
                                busy = true
                                runCatching {
                                    offer.approve(i, req)
                                }.onFailure { e ->
                                    val text = ErrorText.of(e, "не удалось")
                                    errorTitle = "Не удалось разрешить"
                                    error = text.replaceFirstChar { it.uppercase() }
                                }.onSuccess {
                                    // Switches the screen to PairingJoined and keeps the poll
                                    // loop, close and dispose from cancelling this invite.
                                    joined = req.name
                                    onJoined?.invoke(req.name)
                                }
                                // Cleared after either outcome. On failure the request card stays,
                                // with the error panel under it.
                                busy = false
                                onBusy?.invoke(false)
                            }
                            Unit
                        },
                    )
                }
            }
            // Checked after Requested, so a pending request keeps precedence over expiry.
            s is ContourPairing.Status.Gone -> PairingGone { again() }
            i != null -> {
                // The QR encodes this invite's web link. Each new invite gives a new link, which
                // makes PairingQr re-encode.
                val link = i.webLink()
                PairingQr(
                    link = link,
                    embedded = embedded,
                    text = "На новом телефоне откройте ZenmeRex → «Войти по QR-коду» и наведите камеру. Нет ZenmeRex — камера откроет страницу загрузки. " +
                        if (embedded) "Истёкший код сменится новым сам; код подходит одному телефону." else {
                            val left = openedAt + renewForMs - System.currentTimeMillis()
                            // Rounds up to whole minutes, then clamps to 1..5. For example,
                            // 130,000 ms left gives (130,000 + 59,999) / 60,000 = 3, while −10,000
                            // gives 0 and is shown as 1.
                            val minutes = ((left + 59_999) / 60_000L).coerceIn(1, 5)
                            "QR действует $minutes мин и подходит одному телефону."
                        },
                )
            }
            // Shown only while there is no error and no other branch applies, such as between
            // restart and the first invite.
            error == null -> PairingStarting()
        }
        error?.let { text ->
            PairingFailed(text = text, onAgain = { again() }, title = errorTitle)
        }
    }
}

// Pairing screens: the QR code view, the waiting spinner and the approval request.
@Composable
fun PairingQr(
    link: String,
    embedded: Boolean,
    text: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CardSurface(color = Color.White) {
            // Encoding is remembered per link and embedded flag. Embedded uses ZXing's highest
            // error correction level, H, with a 1-module margin; standalone keeps ZXing's default
            // level with a 2-module margin. An encode exception becomes null.
            val qr = remember(link, embedded) {
                runCatching {
                    val hints = if (embedded) {
                        mapOf(
                            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                            EncodeHintType.MARGIN to 1,
                        )
                    } else {
                        mapOf(EncodeHintType.MARGIN to 2)
                    }
                    // 480×480 is the requested pixel size. ZXing spreads the modules over it, so
                    // the matrix is at least that large.
                    QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 480, 480, hints)
                }.getOrNull()
            }
            if (qr != null) {
                // Dark modules on white paper in either theme, as QrCode draws them.
                val ink = Color.Black.toArgb()
                val paper = Color.White.toArgb()
                // Filling 480×480 means 230,400 pixel writes, so this must not run on every
                // recomposition.
                val bitmap = remember(qr, ink, paper) {
                    // Each matrix cell maps to one pixel: true cells are dark modules and take
                    // ink, all others take paper.
                    val bmp = BufferedImage(qr.width, qr.height, BufferedImage.TYPE_INT_ARGB)
                    for (x in 0 until qr.width) {
                        for (y in 0 until qr.height) {
                            bmp.setRGB(x, y, if (qr[x, y]) ink else paper)
                        }
                    }
                    // Converts the AWT image for Compose, so this path relies on the desktop AWT
                    // classes.
                    bmp.toComposeImageBitmap()
                }
                // The bitmap is scaled to 220 dp whatever its pixel size.
                Image(
                    bitmap = bitmap,
                    contentDescription = "QR-код",
                    modifier = Modifier.size(220.dp),
                )
            } else {
                // Shown only when encoding failed. Because qr is remembered, it stays until link
                // or embedded changes.
                CircularProgressIndicator(modifier = Modifier.padding(40.dp))
            }
        }
        AppText(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            textStyle = MaterialTheme.typography.bodyMedium,
        )
    }
}
/**
 * Centered spinner with 48 dp vertical padding, used while the first invite is being created.
 */
@Composable
fun PairingStarting() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }
}
/**
 * Nullable labels fall back to their defaults when omitted; an explicit null renders as empty text
 * through orEmpty. The decline button stays enabled while busy.
 */
@Composable
internal fun PairingRequest(
    device: String,
    code: String,
    busy: Boolean,
    approve: String? = "Коды совпадают — впустить",
    decline: String? = "Это не моё устройство",
    prompt: String? = "Код на новом устройстве должен быть тем же:",
    onDecline: () -> Unit,
    onApprove: () -> Unit,
) {
    CardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(device, color = MaterialTheme.colorScheme.onSurface)
            AppText(prompt.orEmpty(), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Spaces the characters for comparison, so "123456" renders as "1  2  3  4  5  6".
            Text(
                text = code.chunked(1).joinToString("  "),
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            // Disabled while busy, with a spinner in place of the label.
            Button(onApprove, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                if (busy) CircularProgressIndicator() else Text(approve.orEmpty())
            }
            TextButton(onDecline, modifier = Modifier.fillMaxWidth()) { Text(decline.orEmpty()) }
        }
    }
}

// Pairing result screens: a device has joined, or the server substituted a different device.

@Composable
fun PairingJoined(text: String, onDone: (() -> Unit)?) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A circle filled with the theme's extra success color. The check's tint comes from
        // inkOn(success), so the tint follows whatever success color the theme supplies.
        val success = LocalExtraColors.current.success
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(success),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Check, null, Modifier.size(36.dp), tint = inkOn(success)) }
        AppText(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // The Done button appears only when onDone is given; JoinDeviceBlock passes null when
        // embedded.
        if (onDone != null) PillButton("Готово", onDone, size = ButtonSize.Large, modifier = Modifier.widthIn(min = 200.dp))
    }
}

@Composable
fun PairingForged(onAgain: () -> Unit) {
    // onAgain comes from the caller; in JoinDeviceBlock it first clears the forged flag, otherwise
    // this screen would stay.
    Notice(
        text =
            "Сервер подставил чужое устройство вместо того, что отсканировало QR. Никого не впустили. "
                + "Если это повторится — не подключайте устройства через этот сервер.",
        title = "Вход не выполнен",
        icon = Icons.Outlined.GppBad,
        tone = NoticeTone.Danger,
        actionLabel = "Показать новый QR",
        onAction = onAgain,
    )
}

@Composable
fun PairingGone(
    onAgain: () -> Unit,
) {
    // QR-код истёк или его уже отсканировали: предупреждение и кнопка показать новый код.
    Notice(
        title = "QR-код истёк",
        text = "Истёк срок или его уже отсканировали.",
        actionLabel = "Показать новый QR",
        actionIcon = Icons.Outlined.TimerOff,
        tone = NoticeTone.Warning,
        onAction = onAgain,
    )
}

@Composable
fun PairingFailed(text: String, onAgain: (() -> Unit)? = null, title: String? = "Не удалось начать") {
    // With no onAgain, no action label is passed, and onAction becomes a lambda that does nothing.
    Notice(
        title = title,
        text = text,
        actionLabel = if (onAgain != null) "Ещё раз" else null,
        actionIcon = Icons.Outlined.CloudOff,
        tone = NoticeTone.Danger,
        onAction = { onAgain?.invoke() },
    )
}

/**
 * Sets local busy first, then tells the caller.
 */
private fun joinDeviceBlockSetBusy(onBusy: (Boolean) -> Unit, busy: MutableState<Boolean>, value: Boolean) { busy.value = value; onBusy(value) }

// Отменяет неиспользованное приглашение; во встроенном режиме сразу готовит новое, иначе закрывает экран.
private fun joinDeviceBlockClose(
    preview: DevicePairing.Invite?,
    scope: CoroutineScope,
    embedded: Boolean,
    onDone: () -> Unit,
    invite: MutableState<DevicePairing.Invite?>,
    joined: MutableState<String?>,
    offer: DevicePairing.Offer,
    openedAt: MutableState<Long>,
    attempt: MutableIntState,
) {
    // Read once, so the launched cancel targets this invite even after invite.value is cleared
    // below.
    val current = invite.value
    if (joined.value == null && current != null && preview == null)
        scope.launch { runCatching { offer.cancel(current) } }
    // Clears invite so the QR disappears at once, then resets openedAt and bumps attempt, the same
    // way joinDeviceBlockAgain does.
    if (embedded) {
        invite.value = null
        openedAt.value = System.currentTimeMillis()
        attempt.intValue += 1
    } else onDone()
}

// Новая попытка: сбрасывает время открытия и увеличивает счётчик попыток.
private fun joinDeviceBlockAgain(openedAt: MutableState<Long>, attempt: MutableIntState) {
    openedAt.value = System.currentTimeMillis()
    attempt.intValue += 1
}

/** Sheet content: joins with a previewed invite if there is one, otherwise offers to connect a phone. */
@Composable
private fun ColumnScope.ConnectPhoneSheetContent(
    preview: DevicePairing.Invite?,
    client: HappierClient,
    onDone: () -> Unit,
    previewStatus: ContourPairing.Status?,
    busy: MutableState<Boolean>,
) {
    // A preview goes straight to JoinDeviceBlock, skipping ConnectPhoneBlock's own-server choice.
    // Both branches write busy into the shared state, and remember keeps one onBusy lambda per
    // branch across recompositions.
    Column(
        modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText("Подключить телефон", style = MaterialTheme.typography.titleLarge)
        if (preview != null) {
            JoinDeviceBlock(
                client,
                onDone,
                onBusy = remember { { it: Boolean -> busy.value = it } },
                preview = preview,
                previewStatus = previewStatus,
            )
        } else {
            ConnectPhoneBlock(
                client,
                onDone = onDone,
                onBusy = remember { { it: Boolean -> busy.value = it } },
            )
        }
    }
}

/** Default for JoinDeviceBlock's onJoined. */
private val joinDeviceNoOpJoined: (String) -> Unit = {}

/** Default for JoinDeviceBlock's onBusy. */
private val joinDeviceNoOpBusy: (Boolean) -> Unit = {}

/** Effect in JoinDeviceBlock that cleans up the pairing state when it leaves the composition. */
private fun DisposableEffectScope.joinDeviceDisposeEffect(
    preview: DevicePairing.Invite?,
    invite: MutableState<DevicePairing.Invite?>,
    joined: MutableState<Boolean>,
    offer: DevicePairing.Offer,
): DisposableEffectResult = onDispose {
    // joined here is a Boolean state, not the device name JoinDeviceBlock keeps.
    releaseJoin(preview, invite, joined, offer)
}

/** Cancels the open invite, unless someone joined or it is a preview; the cancel outlives the UI. */
private fun releaseJoin(
    preview: DevicePairing.Invite?,
    invite: MutableState<DevicePairing.Invite?>,
    joined: MutableState<Boolean>,
    offer: DevicePairing.Offer,
) {
    val open = invite.value
    // leftBehind has a SupervisorJob, so a failing cancel does not cancel other work on that
    // scope; runCatching also absorbs the exception.
    if (!joined.value && open != null && preview == null) leftBehind.launch { runCatching { offer.cancel(open) } }
}

/** Lets the requesting device in; a failure becomes the shown error. Clears busy either way. */
private suspend fun confirmJoin(
    offer: DevicePairing.Offer,
    invite: DevicePairing.Invite,
    request: DevicePairing.Request.Genuine,
    onJoined: (String) -> Unit,
    joined: MutableState<Boolean>,
    errorTitle: MutableState<String?>,
    error: MutableState<String?>,
    onBusy: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
) {
    // Uses the same title and capitalised fallback text as JoinDeviceBlock's approve path. On
    // success it sets joined before reporting the name.
    runCatching { offer.approve(invite, request) }
        .onFailure { e ->
            errorTitle.value = "Не удалось разрешить"
            error.value = ErrorText.of(e, "не удалось").replaceFirstChar { it.uppercase() }
        }
        .onSuccess { joined.value = true; onJoined(request.name) }
    // Reached after approve returns or throws, since runCatching absorbs the exception, so busy is
    // cleared on both paths.
    joinDeviceBlockSetBusy(onBusy, busy, false)
}

/** Confirms the join request: marks the block busy and finishes the pairing in the background. */
private fun startJoin(
    scope: CoroutineScope,
    onBusy: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    offer: DevicePairing.Offer,
    invite: DevicePairing.Invite,
    request: DevicePairing.Request.Genuine,
    onJoined: (String) -> Unit,
    joined: MutableState<Boolean>,
    errorTitle: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Busy is raised synchronously, before the coroutine is launched. The busy state therefore
    // changes at once, before confirmJoin runs.
    joinDeviceBlockSetBusy(onBusy, busy, true)
    scope.launch {
        confirmJoin(offer, invite, request, onJoined, joined, errorTitle, error, onBusy, busy)
    }
}

/** QR code box inside PairingQr; smaller when embedded. */
@Composable
private fun PairingQrCode(link: String, embedded: Boolean) {
    Box(modifier = Modifier.padding(18.dp)) {
        // Drawn at 200 dp when embedded and 240 dp otherwise, inside 18 dp of padding.
        QrCode(text = link, Modifier.size(if (embedded) 200.dp else 240.dp),)
    }
}

/** The approval card content: the requesting device's name, the prompt, its code, and the two decisions. */
@Composable
private fun pairingRequestContent(
    code: String,
    device: String,
    prompt: String,
    approve: String,
    decline: String,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Icon tile, a 14 dp gap, then a text column whose weight(1f) takes the remaining row
        // width.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Outlined.PhoneAndroid, Hue.Blue)
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    device + " просит вход",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                AppText(
                    prompt,
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        CodeDigits(code)
        // While busy, the label switches to a progress text and both buttons are disabled, so the
        // request cannot be declined mid-approve.
        PillButton(
            if (busy) "Подключаю…" else approve,
            onClick = onApprove,
            modifier = Modifier.fillMaxWidth(),
            size = ButtonSize.Large,
            enabled = !busy,
        )
        // heightIn keeps the decline target at least 44 dp tall.
        TextButton(
            onClick = onDecline,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        ) { AppText(decline) }
    }
}
