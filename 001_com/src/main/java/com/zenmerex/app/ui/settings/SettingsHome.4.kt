package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.LimitRing
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.compactStyle
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.quotaColor
import com.zenmerex.app.ui.sessions.AgentTile

// Кольцо-метрика оболочки: поверх расхода рисуем малый значок агента того AgentCard, который
// отдал лимиты. Подпись (AppText) просвечивает в дырке кольца, значок — бляшкой справа
// снизу на подложке цвета карточки.
@Composable
private fun RingCell(r: LimitRing, modifier: Modifier) {
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    // Данные неактуальны — приглушаем всё разом (кольцо, значок, подписи) одним alpha.
    val fade = if (r.old) 0.5f else 1f
    Column(modifier = modifier.alpha(fade), horizontalAlignment = Alignment.CenterHorizontally) {
        Box {
            // The ring takes a fraction while pct is on a 0–100 scale, so it is divided by 100
            // here. The colour is picked from the raw pct.
            LimitRing(fraction = (r.pct / 100).toFloat(), color = quotaColor(r.pct)) {
                AppText(text = "${r.pct}%", fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = compactStyle())
                AppText(
                    text = "осталось",
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    color = quiet,
                    style = quietStyle(),
                )
            }
            // The badge is declared after the ring in the same Box, so it draws on top of it. The
            // offset pushes it past the bottom-right corner. The card-coloured backing and the 2
            // dp padding leave a gap of card colour between the badge and the ring.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 4.dp, y = 2.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(cardColor())
                    .padding(2.dp),
            ) { AgentTile(kind = AgentKind.of(r.card.agentId), size = 20.dp) }
        }
        // Names are cut to one line so that long names do not change the height of neighbouring
        // cells.
        AppText(
            text = r.name,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
        )
        // Окно лимита под именем. При устаревших данных перед ним значок часов.
        Row(modifier = Modifier.padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The clock appears only for stale data and sits alongside the column-wide fade. Stale
            // limits are therefore marked by shape as well as by dimming.
            if (r.old) Icon(Icons.Outlined.Schedule, contentDescription = "Давно не обновлялось",
                modifier = Modifier.padding(end = 3.dp).size(12.dp), tint = quiet)
            AppText(
                r.window,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = quiet,
                style = quietStyle(),
            )
        }
    }
}
