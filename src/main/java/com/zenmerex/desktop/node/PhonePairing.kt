/*
 * Compose screens for pairing phones with the account on this computer's own server. PhoneGroup
 * loads the paired devices, opens ConnectPhoneSheet to add one and asks for confirmation before
 * revoking one. After either action it bumps a reload counter, which re-runs the device fetch.
 * ownServerPhonePairing routes an account on another server to JoinDeviceBlock; otherwise it polls
 * for the local node's offer and hands it to PhonePairingBlock. That block starts an invite, polls
 * its status, lets ContourPairing.qrNext decide whether to wait, renew or expire, and cancels an
 * invite that ended without a join, both on close and on disposal.
 */
package com.zenmerex.desktop.node

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextBlock
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.sessions.relativeTime
import com.zenmerex.app.ui.settings.ConnectPhoneSheet
import com.zenmerex.app.ui.settings.JoinDeviceBlock
import com.zenmerex.app.ui.settings.PairingFailed
import com.zenmerex.app.ui.settings.PairingGone
import com.zenmerex.app.ui.settings.PairingJoined
import com.zenmerex.app.ui.settings.PairingQr
import com.zenmerex.app.ui.settings.PairingRequest
import com.zenmerex.app.ui.settings.PairingStarting
import com.zenmerex.desktop.DesktopContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Outlives the composition, so a surface that is going away can still take back its announcement.
internal val leftBehind = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * The "Телефон" settings group for an account on this computer's own server: lists the phones
 * paired to it, pairs a new one and revokes an existing one.
 */
@Composable
fun PhoneGroup(container: DesktopContainer) {
    // Nothing renders when there is no client or the account is not on this computer's own server.
    val active by container.client.collectAsState()
    if (active == null || !container.accountOnOwnServer()) return
    val scope = rememberCoroutineScope()
    var pairing by remember { mutableStateOf(false) }
    var devices by remember { mutableStateOf<List<ContourPairing.Device>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var revoking by remember { mutableStateOf<ContourPairing.Device?>(null) }
    // Each increment restarts the LaunchedEffect keyed on it, so bumping this counter is how the
    // device list is refreshed after pairing or revoking.
    var reload by remember { mutableIntStateOf(0) }

    LaunchedEffect(reload) {
        // Without a local offer the fetch is skipped and devices stays null, so only the "connect"
        // row is shown.
        container.phoneOffer() ?: return@LaunchedEffect
        container.client.value?.creds?.let { creds ->
            runCatching { ContourPairing.devices(creds) }
                .onSuccess {
                    // Only devices whose viaPairing flag is set are listed. A failed fetch leaves
                    // the previous list in place and sets only the error.
                    devices = it.filter { device -> device.viaPairing }
                    error = null
                }
                .onFailure {
                    error = "Не удалось узнать подключённые телефоны: ${it.message}"
                }
        }
    }

    Group(
        "Телефон",
        "Телефон входит в ваш аккаунт на этом компьютере через посредника ZenmeRex: переписку " +
            "видят только этот компьютер и ваши устройства. Отключённый телефон больше не войдёт, " +
            "пока его не подключат заново.",
    ) {
        ActionRow("Подключить телефон", Icons.Outlined.QrCode2) { pairing = true }
        // A null list (not loaded yet, or the first fetch failed) and an empty list both render no
        // device rows.
        devices?.forEach { device ->
            RowDivider()
            val revokedAt = device.revokedAt
            // Revoked devices stay in the list with their revocation time and no chevron, but
            // tapping any row still opens the revoke sheet.
            ActionRow(
                title = device.label ?: "Телефон",
                icon = Icons.Outlined.PhoneAndroid,
                detail = if (revokedAt != null) {
                    "отключён ${relativeTime(revokedAt)}"
                } else {
                    "подключён ${relativeTime(device.linkedAt)} · нажмите, чтобы отключить"
                },
                chevron = revokedAt == null,
            ) { revoking = device }
        }
    }

    error?.let { Notice(it, true) }

    val client by container.client.collectAsState()
    // Dismissing the sheet both hides it and bumps reload, so a newly paired phone shows up in the
    // list.
    if (pairing) client?.let { c -> ConnectPhoneSheet(c, { pairing = false; reload += 1 }) }

    revoking?.let { device ->
        AdaptiveSheet({ revoking = null }) {
            val label = device.label ?: "Телефон"
            Column(
                modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AppText("Отключить ${"\u00AB$label\u00BB"}?", style = MaterialTheme.typography.titleLarge)
                AppText(
                    "Телефон сразу перестанет видеть ваш аккаунт на этом компьютере. Вернуть — только " +
                        "подключить заново по QR.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The credentials are read at click time and the sheet closes before the request
                // runs. With no credentials the click does nothing more.
                Button(
                    onClick = {
                        val creds = container.client.value?.creds
                        revoking = null
                        if (creds != null) {
                            // This uses the composition's scope, so the request is cancelled if
                            // PhoneGroup leaves composition. A failure surfaces through the Notice
                            // above.
                            scope.launch {
                                runCatching { ContourPairing.revoke(creds, device.id) }
                                    .onSuccess { reload += 1 }
                                    .onFailure { error = "Не получилось: ${it.message}" }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                ) { AppText("Отключить") }
                TextButton(onClick = { revoking = null }, modifier = Modifier.fillMaxWidth()) { AppText("Отмена") }
            }
        }
    }
}

/**
 * The phone-pairing surface for this computer: the account's device block when the account lives
 * on another server, otherwise the local node's own pairing QR.
 */
fun ownServerPhonePairing(
    container: DesktopContainer,
): @Composable (embedded: Boolean, onJoined: (String) -> Unit, onDone: () -> Unit, onBusy: (Boolean) -> Unit) -> Unit =
    { embedded, onJoined, onDone, onBusy ->
        val client by container.client.collectAsState()
        val c = client
        if (c != null && !container.accountOnOwnServer()) {
            // This branch is taken only with a client whose account is elsewhere. A null client
            // falls through to the local-offer branch.
            JoinDeviceBlock(
                client = c,
                onDone = onDone,
                onJoined = onJoined,
                onBusy = onBusy,
                embedded = embedded,
            )
        } else {
            // Otherwise pair through this machine's own local-node offer.
            var offer by remember { mutableStateOf(container.phoneOffer()) }
            // While the key stays true the offer is re-read every 1.5 s until the local server
            // provides one.
            LaunchedEffect(offer == null) {
                // Once an offer appears the key flips to false. That restarts the effect, and with
                // the offer now non-null the loop exits at once.
                while (isActive && offer == null) {
                    offer = container.phoneOffer()
                    if (offer == null) delay(1500)
                }
            }
            // The offer may still be null here; PhonePairingBlock then shows a notice until the
            // poll above finds an offer.
            PhonePairingBlock(offer, onDone, onJoined, onBusy, embedded)
        }
    }

/**
 * Shows a pairing QR made from the local node's [offer], polls its status and lets the user
 * confirm or reject the phone that scanned it.
 */
@Composable
fun PhonePairingBlock(
    offer: ContourPairing.Offer?,
    onDone: () -> Unit = {},
    onJoined: (String) -> Unit = {},
    onBusy: (Boolean) -> Unit = {},
    embedded: Boolean = false,
    /**
     * How long a code may live before it is renewed; passed to [ContourPairing.qrNext].
     */
    renewForMs: Long = 1_800_000L,
    preview: ContourPairing.Invite? = null,
    previewStatus: ContourPairing.Status? = null,
) {
    val scope = rememberCoroutineScope()
    // Bumping it restarts the effect below, which makes a fresh code.
    var attempt by remember { mutableIntStateOf(0) }
    // A non-null preview seeds the state for static display. With a preview the start effect
    // returns early and no cancel is ever sent.
    var invite by remember { mutableStateOf(preview) }
    var status by remember { mutableStateOf(previewStatus) }
    var error by remember { mutableStateOf<String?>(null) }
    var errorTitle by remember { mutableStateOf("Не удалось начать") }
    var busy by remember { mutableStateOf(false) }
    // The label of the approved phone. A non-null value ends the polling loop and stops close and
    // disposal from cancelling the invite.
    var joined by remember { mutableStateOf<String?>(null) }
    // openedAt is reset when a new code is asked for; madeAt when a code is made.
    var openedAt by remember { mutableStateOf(System.currentTimeMillis()) }
    // Passed to qrNext and qrExpiry, which derive the remaining lifetime of the code from this
    // time.
    var madeAt by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keeps the local flag and the caller's onBusy in step.
    fun setBusy(value: Boolean) {
        busy = value
        onBusy(value)
    }

    // Takes back the announcement unless a phone has already joined, then either starts over
    // (embedded) or leaves.
    fun close() {
        val current = invite
        // Cancelling is only attempted for a live invite from a real offer that no phone has
        // joined.
        if (joined == null && current != null && offer != null && preview == null) {
            // A failed cancel is ignored.
            scope.launch { runCatching { offer.cancel(current) } }
        }
        // In embedded mode close starts over with a fresh code instead of leaving: clearing invite
        // shows the starting state until the restarted effect makes a new one.
        if (embedded) {
            invite = null
            openedAt = System.currentTimeMillis()
            attempt++
        } else {
            onDone()
        }
    }
    // Asks for a fresh code from the expired page.
    fun again() {
        // Resetting openedAt makes qrNext measure the new attempt from this moment, not from when
        // the surface first opened.
        openedAt = System.currentTimeMillis()
        attempt++
    }

    // A change in offer or attempt cancels the running loop and starts a new invite.
    LaunchedEffect(offer, attempt) {
        if (offer == null || preview != null) return@LaunchedEffect
        // Clearing the state first makes the UI fall back to PairingStarting while start() runs.
        invite = null
        status = null
        error = null
        // If start fails the effect ends and nothing retries it until offer or attempt changes.
        val created = runCatching { offer.start() }.getOrElse {
            errorTitle = "Не удалось начать"
            error = it.message ?: "Нет связи с сервером"
            return@LaunchedEffect
        }
        // Set only after start() succeeds, so the code's lifetime counts from when the invite
        // exists.
        madeAt = System.currentTimeMillis()
        invite = created
        // joined is set by the approve coroutine; this loop notices it on its next pass and stops
        // polling.
        while (isActive && joined == null) {
            // A failed poll is a blip, not a verdict.
            val polled = runCatching { offer.status(created) }.getOrNull()
            polled?.let { status = it }
            when (
                ContourPairing.qrNext(
                    polled,
                    System.currentTimeMillis(),
                    madeAt,
                    created.expiresAt,
                    openedAt,
                    renewForMs,
                    embedded,
                )
            ) {
                // Wait re-polls every 1.5 s. Expired swaps the QR for the expired page, where
                // again() asks for a new code.
                ContourPairing.QrNext.Wait -> delay(1500)
                ContourPairing.QrNext.Expired -> {
                    status = ContourPairing.Status.Gone
                    return@LaunchedEffect
                }
                ContourPairing.QrNext.Renew -> {
                    // After a short pause, bumping attempt restarts the effect with a new code;
                    // the return ends this run rather than polling the old invite.
                    delay(500)
                    attempt++
                    return@LaunchedEffect
                }
            }
        }
    }
    // A surface that leaves without finishing takes its announcement with it; a completed
    // pairing is left alone.
    DisposableEffect(Unit) {
        // The composition's own scope is already cancelled at disposal, so the cancel runs on
        // leftBehind instead.
        onDispose {
            val current = invite
            if (joined == null && current != null && offer != null && preview == null) {
                leftBehind.launch { runCatching { offer.cancel(current) } }
            }
        }
    }

    // These local copies let the branches below smart-cast status and invite.
    val current = status
    val invitation = invite
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The first matching branch wins: no offer, joined, pending request, expired, QR, then
        // starting.
        when {
            offer == null && preview == null -> Notice(
                "Свой сервер этого компьютера ещё не запущен. Откройте «Этот компьютер» и " +
                    "включите «Запускать агентов на этом компьютере» — QR появится здесь сам.",
            )

            // Only a standalone surface gets a close action here; an embedded one stays on this
            // message.
            joined != null -> PairingJoined(
                "Телефон «$joined» подключён. Он видит ваши чаты на этом компьютере, пока вы " +
                    "его не отключите.",
                if (embedded) null else ({ close() }),
            )

            // A pending request takes over the screen before the QR.
            current is ContourPairing.Status.Requested && invitation != null -> PairingRequest(
                current.deviceLabel ?: "Телефон без названия",
                current.confirmCode,
                busy,
                "Коды совпадают — подключить",
                "Отклонить",
                "Код на телефоне должен быть тем же:",
                { close() },
            ) {
                // Without an offer the confirm button does nothing.
                if (offer != null) {
                    setBusy(true)
                    scope.launch {
                        // A confirm that went through counts as joined even if the follow-up
                        // status read fails.
                        val lands = runCatching { offer.approve(invitation, current) }
                        // If approve succeeded but the follow-up status read fails,
                        // recoverCatching substitutes Approved(null). If approve itself failed,
                        // its error is rethrown and reaches onFailure.
                        lands.mapCatching { offer.status(invitation) }
                            .recoverCatching { if (lands.isSuccess) ContourPairing.Status.Approved(null) else throw it }
                            .onSuccess {
                                when (it) {
                                    is ContourPairing.Status.Approved -> {
                                        // A missing label becomes an empty string, which is still
                                        // non-null and therefore counts as joined.
                                        val label = it.label.orEmpty()
                                        joined = label
                                        onJoined(label)
                                    }
                                    else -> {
                                        // A status other than Approved after a successful call
                                        // shows as a failed connection, not a transport error.
                                        errorTitle = "Подключение не удалось"
                                        error = "Попросите человека с телефона попробовать ещё раз"
                                    }
                                }
                            }
                            .onFailure {
                                errorTitle = "Не удалось подключить"
                                error = it.message ?: "Нет связи с сервером"
                            }
                        // Runs after every outcome, so the buttons are re-enabled whether approval
                        // succeeded or failed.
                        setBusy(false)
                    }
                }
            }

            current is ContourPairing.Status.Gone -> PairingGone(::again)

            // The standalone text shows whole minutes left, never less than 1. For example, if
            // qrExpiry is 10 minutes ahead it shows 10; with 30 s left the result is 0 and is
            // raised to 1.
            invitation != null -> PairingQr(
                invitation.link(),
                embedded,
                "На телефоне откройте ZenmeRex → «Войти по QR-коду» и наведите камеру на " +
                    "этот код. " + if (embedded) {
                        "Истёкший код сменится новым сам; код подходит одному телефону."
                    } else {
                        "Код действует ${((ContourPairing.qrExpiry(madeAt, invitation.expiresAt) - System.currentTimeMillis()) / 60_000L).coerceAtLeast(1L)} " +
                            "мин и подходит одному телефону."
                    },
            )

            // With an error and none of the states above, only the PairingFailed block below is
            // shown.
            error == null -> PairingStarting()
        }

        error?.let { PairingFailed(it, null, errorTitle) }

        // The retry hint appears only when a local offer exists but the invite could not be
        // started or approved.
        if (offer != null && joined == null && error != null) {
            TextBlock("Попробуйте ещё раз через минуту: ZenmeRex мог ещё запускаться.")
        }
    }
}
