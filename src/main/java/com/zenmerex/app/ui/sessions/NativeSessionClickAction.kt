package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/**
 * A native session that is already imported, and not as a direct session, opens
 * its imported copy; otherwise one held elsewhere shows its holder, a running one
 * asks for confirmation first, and any other is adopted directly.
 */
internal class NativeSessionClickAction(
    private val happierId: String?,
    private val onOpen: (String) -> Unit,
    private val n: HappierClient.NativeSession,
    private val sessions: State<Map<String, SessionInfo>>,
    private val held: MutableState<HappierClient.NativeSession?>,
    private val confirm: MutableState<HappierClient.NativeSession?>,
    private val busy: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val machineId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val client: HappierClient,
) : () -> Unit {
    /**
     * Branch order matters: the first match wins, so an imported non-direct copy opens even when
     * it is held elsewhere or running.
     */
    override fun invoke() {
        when {
            // A happierId missing from the map also yields null metadata, so it still opens.
            happierId != null && sessions.value[happierId]?.metadata?.get("directSessionV1") == null -> onOpen(happierId)
            n.externalOwner != null -> held.value = n
            n.activity == "running" -> confirm.value = n
            else -> adoptSession(busy, scope, machineId, error, client, onOpen, held, n, false)
        }
    }
}
