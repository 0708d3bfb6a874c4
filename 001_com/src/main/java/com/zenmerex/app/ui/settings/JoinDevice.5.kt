package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.TimerOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
 * Keeps the local busy flag and the caller's callback at the same value.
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
    // Read before the embedded branch clears invite.value, so the launched coroutine cancels this
    // invite and not null or a newer one.
    val current = invite.value
    // Cancels only an unused invite: none when a device has joined, none when none exists, and
    // never when a preview invite was passed in.
    if (joined.value == null && current != null && preview == null)
        // A failed cancel is swallowed, so closing or retrying always continues.
        scope.launch { runCatching { offer.cancel(current) } }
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
