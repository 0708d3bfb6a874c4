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
private val leftBehind: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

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
    val own = LocalOwnServerPhonePairing.current
    // The provider alone is not enough: only hosts ending in ".node.zenmerex" use it, and all
    // others fall back to the regular join flow.
    if (own != null && hostOf(client.creds.serverUrl).endsWith(".node.zenmerex")) {
        own(embedded, onJoined, onDone, onBusy)
    } else {
        // JoinDeviceBlock takes onDone before onJoined, the reverse of this function's order, so
        // keep these positional arguments in this order.
        JoinDeviceBlock(client, onDone, onJoined, onBusy, embedded)
    }
}

/**
 * This sheet always uses JoinDeviceBlock, even when an own-server pairing provider is present.
 */
@Composable
fun ConnectPhoneSheet(
    client: HappierClient,
    onDone: () -> Unit,
    preview: DevicePairing.Invite? = null,
    previewStatus: ContourPairing.Status? = null,
) {
    // Set only through JoinDeviceBlock's busy callback below.
    var busy by remember { mutableStateOf(false) }
    // Dismissing is ignored while a pairing step is running.
    AdaptiveSheet({ if (!busy) onDone() }) {
        // The join outcome tag is dropped here, so only onDone closes the sheet.
        JoinDeviceBlock(client, onDone, {}, { busy = it }, false, 0L, preview, previewStatus)
    }
}
