package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.QrCode
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sheet content: joins with a previewed invite if there is one, otherwise offers to connect a phone. */
@Composable
private fun ColumnScope.ConnectPhoneSheetContent(
    preview: DevicePairing.Invite?,
    client: HappierClient,
    onDone: () -> Unit,
    previewStatus: ContourPairing.Status?,
    busy: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText("Подключить телефон", style = MaterialTheme.typography.titleLarge)
        // The two blocks sit in different branches, so a change of preview between null and
        // non-null disposes one block and its remembered state. Leaving JoinDeviceBlock this way
        // also runs its dispose effect.
        if (preview != null) {
            // remember has no key, so onBusy keeps the same lambda instance and the busy state
            // captured on first composition.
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
    releaseJoin(preview, invite, joined, offer)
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
    // Busy is set synchronously, before the coroutine is launched, so the flag is already true
    // when startJoin returns. startJoin itself never resets it.
    joinDeviceBlockSetBusy(onBusy, busy, true)
    scope.launch {
        // confirmJoin receives both onBusy and busy, so clearing the busy state is left to it.
        confirmJoin(offer, invite, request, onJoined, joined, errorTitle, error, onBusy, busy)
    }
}

/** QR code box inside PairingQr; smaller when embedded. */
@Composable
private fun PairingQrCode(link: String, embedded: Boolean) {
    Box(modifier = Modifier.padding(18.dp)) {
        // With 18 dp padding on each side, the box is 236 dp embedded and 276 dp otherwise.
        QrCode(link = link, Modifier.size(if (embedded) 200.dp else 240.dp),)
    }
}
