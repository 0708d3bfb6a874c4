/*
 * Renders a chat card for one phone action request and routes taps on it back to the action host.
 * PhoneActionItem reads the optional host from PhoneActionHub, subscribes to its alarm and
 * reminder flows, and resolves an app label in the background. It also keeps a clock that wakes
 * only at the next pending time point. It then builds a Card through PhoneActionCards.card and
 * hands it to PhoneActionCardView, which draws it and calls run, undo or decline on the host.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.phone.PhoneActionCards
import com.zenmerex.app.core.phone.PhoneActionHub
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import com.zenmerex.app.core.phone.PhoneNote
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.cardColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * 手机动作卡片：订阅本地动静源（闹钟 [PhoneLocal] 与提醒 [PhoneNote]），结合执行结果装配出
 * [PhoneActionCards.Card]，再交给视图绘制。
 */
@Composable
fun PhoneActionItem(
    request: PhoneActions.Request,
    sessionId: String?,
    assistantChat: Boolean,
    results: Map<String, PhoneActions.Result>,
) {
    // The host is read on every composition; the remember calls below are keyed on it, so a
    // changed host means the flows are subscribed again.
    val host = PhoneActionHub.host
    // 两个本地动静源分开订阅；无 host 时两边都落回空映射。
    val local by remember(host) {
        // The fallback flow is created inside remember so the same empty flow is reused across
        // recompositions instead of being rebuilt each time.
        host?.local ?: MutableStateFlow(emptyMap<String, PhoneLocal>())
    }.collectAsState()
    val notes by remember(host) {
        host?.notes ?: MutableStateFlow(emptyMap<String, PhoneNote>())
    }.collectAsState()
    // 异步 App 名：只在 OpenApp 卡片解析，解析失败时为 null。
    val label by produceState<String?>(null, request.id, host) {
        if (request.action is PhoneActions.Action.OpenApp) {
            // Runs on Dispatchers.Default, and runCatching turns any exception from host.label
            // into null.
            value = withContext(Dispatchers.Default) { runCatching { host?.label(request) }.getOrNull() }
        }
    }
    // 光阴推进：到下次关键点醒一次即止（无活倒计时时闲置零步进）。
    var now by remember(request.id) { mutableLongStateOf(System.currentTimeMillis()) }
    // Takes the earliest of the deadline and the local until that is still in the future. For
    // example, with now=1000, deadline=900 and until=5000, next is 5000.
    val next = listOfNotNull(request.deadline, local[request.id]?.until)
        .filter { it > now }
        .minOrNull()
    // Each wake-up changes now, which restarts this effect with a recomputed next. Continuing the
    // example, after about 4000 ms now passes 5000, next becomes null, and no further wake-up is
    // scheduled.
    LaunchedEffect(request.id, now, next) {
        if (next != null) { delay(next - now); now = System.currentTimeMillis() }
    }

    // The fourth argument is true only when both a host and a session id exist, telling the card
    // whether actions can be taken.
    val card = PhoneActionCards.card(request, now, assistantChat, host != null && sessionId != null, local[request.id], results[request.id], host?.deviceId, notes[request.id], label)
    // Without a session id the primary tap does nothing. Done and Unconfirmed cards undo the
    // action, and every other kind runs it.
    PhoneActionCardView(
        card = card,
        action = request.action,
        onPrimary = {
            val sid = sessionId ?: return@PhoneActionCardView
            if (card.kind == PhoneActionCards.Kind.Done || card.kind == PhoneActionCards.Kind.Unconfirmed)
                host?.undo(sid, request) else host?.run(sid, request)
        },
        onSecondary = { sessionId?.let { host?.decline(it, request) } },
    )
}

/** 卡片纯视图：文案与主辅动作全由 [PhoneActionCards.card] 决定，这里只画。 */
@Composable
fun PhoneActionCardView(
    card: PhoneActionCards.Card,
    action: PhoneActions.Action,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
) {
    // Done switches the icon to a check mark and tints it with the primary colour.
    val done = card.kind == PhoneActionCards.Kind.Done
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = cardColor(),
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 52.dp)
                .padding(start = 14.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While the kind is Doing, a spinner takes the icon's place.
            if (card.kind == PhoneActionCards.Kind.Doing) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
            } else {
                Icon(
                    if (done) Icons.Outlined.CheckCircle else iconOf(action),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (done) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the text take the remaining width, keeping the primary button at the
            // end of the row.
            Column(modifier = Modifier.weight(1f)) {
                AppText(card.title, style = MaterialTheme.typography.bodyLarge)
                card.subtitle?.let {
                    AppText(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The secondary action appears only when the card supplies one, as a zero-padding
                // text button at least 44 dp tall.
                card.secondary?.let { label ->
                    TextButton(onSecondary, modifier = Modifier.heightIn(min = 44.dp), contentPadding = PaddingValues(0.dp)) {
                        AppText(label)
                    }
                }
            }
            // 主动作与卡片内容同处一行。
            card.primary?.let {
                // The gap is added only when a primary button is shown.
                Spacer(Modifier.width(12.dp))
                RowActionButton(it, onClick = onPrimary)
            }
        }
    }
}

/**
 * The when has no else branch, so every Action subtype must have an icon listed here.
 */
private fun iconOf(action: PhoneActions.Action): ImageVector = when (action) {
    is PhoneActions.Action.Alarm -> Icons.Outlined.Alarm
    is PhoneActions.Action.Timer -> Icons.Outlined.Timer
    is PhoneActions.Action.Calendar -> Icons.Outlined.Event
    is PhoneActions.Action.OpenApp -> Icons.Outlined.Apps
    is PhoneActions.Action.Settings -> Icons.Outlined.Settings
    is PhoneActions.Action.Call -> Icons.Outlined.Call
}
