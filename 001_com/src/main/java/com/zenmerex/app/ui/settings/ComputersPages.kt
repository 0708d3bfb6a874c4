package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.PartsBar
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.theme.LocalExtraColors

/** 14 дней. */
private const val LONG_SILENT_MS = 1_209_600_000L

/** цвета полос на шкале окна, по кругу. */
private val LaneHues = listOf(Hue.Violet, Hue.Green, Hue.Pink, Hue.Blue, Hue.Amber)

@Composable
fun LimitsRefreshButton(client: HappierClient) {
    val scope = rememberCoroutineScope()
    val running by LimitsRefresh.running.collectAsState()
    // the button is disabled while a refresh runs, so repeated taps cannot start another.
    PillButton(
        if (running) "Обновляю…" else "Обновить лимиты",
        remember(client, scope) { { LimitsRefresh.start(client, scope) } },
        kind = ButtonKind.Secondary,
        size = ButtonSize.Small,
        icon = Icons.Outlined.Refresh,
        enabled = !running,
    )
}

@Composable
fun LimitCard(
    card: LimitCards.Card,
    machines: Map<String, MachineInfo>,
    state: ConnectedAccounts.State,
    onClick: () -> Unit,
    onComputer: (String) -> Unit,
) {
    // без данных об использовании карточку не рисуем
    val u = card.usage ?: return
    val now = System.currentTimeMillis()
    // staleness is checked against the time of this composition and only greys the title.
    val old = LimitCards.old(u, now)
    val agent = AgentKind.of(card.agentId)
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    CardSurface(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        onClick = onClick,
    ) {
        Text(
            card.agentId,
            color = if (old) quiet else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun WindowScale(w: LimitCards.Window, pct: Double, color: Color) {
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant

    @Composable
    fun line(text: String, dot: Color?) {
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (dot != null) {
                Box(Modifier.size(8.dp).background(dot, CircleShape))
                Spacer(Modifier.width(6.dp))
            }
            Text(text, color = quiet, style = MaterialTheme.typography.bodySmall)
        }
    }

    // at 90% or more the per-lane split is dropped and one bar is drawn in the danger colour.
    // Otherwise the split is used only when w.others is known. It then needs sharePct on every
    // lane, and a null throws. Shares become fractions, e.g. 30.0 gives 0.3f, and the others share
    // comes last in the card colour.
    val danger = pct >= 90.0
    // разбивка по полосам — только когда известна доля «остальных» и окно не на грани
    val parts = w.others?.takeIf { !danger }?.let { others ->
        w.lanes.mapIndexed { i, l ->
            (l.sharePct!! / 100).toFloat() to LaneHues[i % LaneHues.size].color()
        } + ((others / 100).toFloat() to color)
    }
    if (parts != null) {
        PartsBar(parts, Modifier.padding(top = 8.dp))
    } else {
        // pct is a percentage, so 45.0 becomes a 0.45f fill.
        LimitBar(
            (pct / 100).toFloat(),
            if (danger) LocalExtraColors.current.danger else color,
            Modifier.padding(top = 8.dp),
        )
    }
    // legend dots appear only when the bar is split. They use the same i % LaneHues.size as the
    // segments, so the sixth lane reuses the first hue and still matches its segment.
    w.lanes.forEachIndexed { i, l ->
        line(
            LimitCards.laneText(l, w),
            if (parts != null) LaneHues[i % LaneHues.size].color() else null,
        )
    }
    w.others?.let {
        // the dot uses the card colour, the same as the last bar segment.
        line(LimitCards.othersText(it, w), if (parts != null) color else null)
    }
}
