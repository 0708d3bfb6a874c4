package com.zenmerex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.QuotaMeter
import com.zenmerex.app.ui.sessions.AgentAvatar
import com.zenmerex.app.ui.sessions.relativeTime
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalExtraColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

/**
 * Текст сброса: абсолютное время + «через …». Дата добавляется, только когда
 * до сброса больше 20 ч, иначе достаточно часов и минут.
 */
fun resetText(resetAt: Long?, now: Long = System.currentTimeMillis()): String? {
    if (resetAt == null) return null
    val rem = resetAt - now
    // A reset time at or before now never produces a negative countdown.
    if (rem <= 0) return "уже сброшен"
    // Integer division gives whole hours, and mins is the remainder within the hour. For example,
    // rem = 5_400_000 gives hours 1 and mins 30, shown as "1 ч 30 мин".
    val hours = rem / 3_600_000
    val mins = (rem / 60_000) % 60
    val rel = when {
        // From 48 h on, only whole days are shown. For example, 50 h gives "2 д" and the leftover
        // hours are dropped.
        hours >= 48 -> "${hours / 24} д"
        hours > 0 -> "$hours ч $mins мин"
        else -> "${max(mins, 1)} мин"
    }
    // 72_000_000 ms is 20 h, so the date appears only past that mark. For example, a reset 21 h
    // away reads "d MMM HH:mm", while one 19 h away reads "HH:mm".
    val at = SimpleDateFormat(if (rem > 72_000_000L) "d MMM HH:mm" else "HH:mm", Locale("ru"))
        .format(Date(resetAt))
    return "сброс $at · через $rel"
}

// Цвет лимита по проценту: от 90% — опасность, от 70% — предупреждение.
@Composable
fun quotaColor(pct: Double): androidx.compose.ui.graphics.Color {
    val ex = LocalExtraColors.current
    return when {
        pct >= 90.0 -> ex.danger
        pct >= 70.0 -> ex.warning
        else -> MaterialTheme.colorScheme.primary
    }
}

/** Высота полосы лимита. */
val LimitBarHeight = 10.dp

/** Одна полоса лимита: единственный сегмент [PartsBar]. */
@Composable
fun LimitBar(
    fraction: Float,
    color: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
) = PartsBar(listOf(fraction to color), modifier)

/** Трек лимита: из [LocalAppTokens] (`card3` в тёмной теме, `card1` в светлой);
 *  без токенов — `surfaceContainerHighest`. */
@Composable
fun limitTrack(): Color = LocalAppTokens.current
    ?.let { if (it.dark) it.card3 else it.card1 }
    ?: MaterialTheme.colorScheme.surfaceContainerHighest

/**
 * Полоса из цветных сегментов; [LimitBar] — её частный случай из одного
 * сегмента. Сегменты рисуются поверх трека и обрезаются скруглённой границей
 * самой полосы.
 *
 * @param parts Доли 0f..1f; должны в сумме давать не больше 1f.
 */
@Composable
fun PartsBar(
    parts: List<Pair<Float, Color>>,
    modifier: Modifier = Modifier,
) {
    val track = limitTrack()
    // Each part is clamped before summing and the total is clamped again, so the semantics value
    // stays in 0..1 even if the parts overshoot.
    val fraction = parts.sumOf { it.first.coerceIn(0f, 1f).toDouble() }.toFloat().coerceIn(0f, 1f)
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(LimitBarHeight)
            .progressSemantics(fraction),
    ) {
        // Скругления совпадают у подложки, границы clip и сегментов.
        val radius = CornerRadius(size.height / 2)

        // Подложку прорисовываем и при нулевой доле.
        drawRoundRect(color = track, topLeft = Offset.Zero, size = size, cornerRadius = radius)

        // A lone segment gets no gap, so a single bar fills exactly its share of the width.
        val gap = if (parts.size > 1) 2.dp.toPx() else 0f
        val filledPath = Path().apply {
            addRoundRect(RoundRect(0f, 0f, size.width, size.height, radius))
        }
        // Clipping to the bar's own rounded outline keeps segment corners inside the track's
        // rounded ends.
        clipPath(filledPath, clipOp = ClipOp.Intersect) {
            var offset = 0f
            parts.forEach { (part, color) ->
                val width = size.width * part.coerceIn(0f, 1f)
                if (width <= 0f) return@forEach
                drawRoundRect(
                    color = color,
                    topLeft = Offset(offset, 0f),
                    // Сегмент не выходит за правый край полосы.
                    size = Size(minOf(width, size.width - offset), size.height),
                    cornerRadius = radius,
                )
                // The gap is added after every drawn segment, so each later segment is shifted
                // right by the accumulated gaps. Zero-width segments are skipped and add no gap.
                offset += width + gap
            }
        }
    }
}

/**
 * Ring variant of a limit bar, with optional content in its centre.
 */
@Composable
fun LimitRing(
    fraction: Float,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    size: androidx.compose.ui.unit.Dp = 64.dp,
    stroke: androidx.compose.ui.unit.Dp = 6.dp,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val track = limitTrack()
    // Доля кольца, приведённая к 0..1.
    val fraction = fraction.coerceIn(0f, 1f)
    Box(
        modifier = modifier.size(size).progressSemantics(fraction),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.matchParentSize()) {
            val strokePx = stroke.toPx()
            val inset = strokePx / 2
            // The stroke is centred on the arc path, so the arc box is inset by half a stroke and
            // shrunk by a full one to keep the stroke inside the bounds. For example, 64.dp with a
            // 6.dp stroke gives a 58.dp box at offset 3.dp.
            val arcSize = Size(this.size.width - strokePx, this.size.height - strokePx)
            // Трек рисуем и при нулевой доле: прогресс 0% иначе выглядит как
            // незагрузившийся компонент, а не как пустой лимит.
            drawArc(
                color = track,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = strokePx),
            )
            // At zero share only the track is drawn.
            if (fraction > 0f) {
                // Дуга начинается в 12 часов, конец скруглён.
                drawArc(
                    color = color,
                    startAngle = -90f,
                    sweepAngle = 360f * fraction,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = strokePx, cap = androidx.compose.ui.graphics.StrokeCap.Round),
                )
            }
        }
        // Content is composed after the Canvas, so it sits on top of the ring, centred by the Box.
        content()
    }
}

/**
 * Полоса с прогрессом; null — неопределённый индикатор. При известной доле
 * рисуется через [LimitBar]; неопределённый индикатор получает тот же трек
 * и ту же высоту.
 */
@Composable
fun ProgressBar(
    fraction: Float?,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    if (fraction != null) {
        LimitBar(fraction, color, modifier)
    } else {
        // The clip matches the rounded ends of LimitBar, so both states of the bar look the same.
        LinearProgressIndicator(
            modifier = modifier.fillMaxWidth().height(LimitBarHeight).clip(CircleShape),
            color = color,
            trackColor = limitTrack(),
            strokeCap = androidx.compose.ui.graphics.StrokeCap.Round,
        )
    }
}

/** Один лимит [m]: заголовок с процентом, полоса, доля общей квоты и сброс под ней. */
@Composable
fun QuotaMeterRow(m: QuotaMeter) {
    val pct = m.usedPct // бейдж и полоса обязаны читать одно число
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(m.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // toInt truncates, so 89.6 shows "89%" while the colour is still chosen from 89.6.
            AppText(
                pct?.let { "${it.toInt()}%" } ?: "—",
                color = pct?.let { quotaColor(it) } ?: MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The percent is turned into a fraction, so 85.0 becomes 0.85f. Values over 100 are
        // clamped by PartsBar. With no percent the bar is omitted and the badge shows "—".
        if (pct != null) LimitBar((pct / 100).toFloat(), quotaColor(pct), Modifier.padding(vertical = 6.dp))
        m.share?.let { share ->
            // Одна формула долей (LimitCards.shareText).
            val text = LimitCards.shareText(share.usedPct, share.allowancePct, QuotaMeter(share.of, share.of, null, null, null).title) ?: return@let
            AppText(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        resetText(m.resetAt)?.let {
            AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Карточка лимитов провайдера; [warning] — причина, по которой живые данные недоступны. */
@Composable
fun ProviderUsageCard(u: ProviderUsage, warning: String? = null) {
    val agent = com.zenmerex.app.core.model.AgentKind.of(u.providerId)
    // Замер старше staleAfterMs помечается как возможно устаревший.
    val outdatedAt = System.currentTimeMillis() - u.fetchedAt > u.staleAfterMs
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AgentAvatar(agent, 28.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // If AgentKind.of gives no agent, the raw providerId is used as the title. A
                    // missing plan is dropped by listOfNotNull rather than leaving an empty " · "
                    // part.
                    AppText(
                        listOfNotNull(
                            agent?.title ?: u.providerId,
                            u.plan?.replaceFirstChar { it.uppercase() },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    val updated = relativeTime(u.fetchedAt)
                    AppText(
                        listOfNotNull(
                            "обновлено ${if (updated == "сейчас") updated else "$updated назад"}",
                            u.host?.let { "компьютер $it" },
                            usageSourceText(u),
                            u.accountLabel,
                            when {
                                u.outdated() -> "данные устарели"
                                outdatedAt -> "может быть устаревшим"
                                else -> null
                            },
                        ).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Устаревший кэш называет причину: иначе пользователь видит
                    // только просроченные цифры.
                    warning?.let {
                        AppText(
                            "Живые данные недоступны: $it",
                            color = LocalExtraColors.current.warning,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Spacer(Modifier.size(6.dp))
            // With no meters the message is shown and the column below renders nothing.
            if (u.meters.isEmpty()) {
                AppText("Провайдер не сообщил лимиты", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Протухшие данные приглушены, чтобы не читаться как текущие.
            Column(if (u.outdated()) Modifier.alpha(0.45f) else Modifier) {
                u.meters.forEach { QuotaMeterRow(it) }
            }
        }
    }
}

/** Текст способа замера: по входу на компьютере или по сигналам агента. */
fun usageSourceText(u: ProviderUsage): String =
    if (u.source == "machine") "по входу на компьютере" else "по сигналам агента"

/**
 * Тексты строки [QuotaInline] отдельно от composable, чтобы их можно было
 * проверить без UI.
 */
fun quotaInlineLines(u: ProviderUsage, now: Long = System.currentTimeMillis()): List<String> {
    // A missing worst meter or an unknown percent yields no lines at all.
    val m = u.worst(now) ?: return emptyList()
    val pct = m.usedPct ?: return emptyList()
    // Протухший замер не показывается как текущий.
    if (u.outdated(now)) {
        // The error text, when present, is appended after a " · " separator. Without an error the
        // line ends at the source text.
        val why = u.error?.let { " · ${com.zenmerex.app.core.sync.UsageProbe.errorText(it)}" }.orEmpty()
        // Первая строка — отсутствие свежих данных; вторая — когда и каким
        // способом был последний замер.
        return listOf(
            "Лимит «${m.title}»: нет свежих данных",
            "последний замер ${relativeTime(u.fetchedAt, now)} назад, ${usageSourceText(u)}$why",
        )
    }
    // Дополнительные строки — дорожки окна лимита: окно самого замера или
    // окно, к которому оно относится (laneOf).
    val windows = LimitCards.windows(u, now)
    // This picks the window of the worst meter. If that window points to another via laneOf, the
    // referenced window is used, falling back to the meter's own window when the reference is not
    // found.
    val week = windows.firstOrNull { it.id == m.id }?.let { w -> w.laneOf?.let { of -> windows.firstOrNull { it.id == of } ?: w } ?: w }
    // The headline always comes first, followed by one line per lane and then an optional line for
    // the others.
    return listOf("Лимит «${m.title}»: ${pct.toInt()}%${resetText(m.resetAt, now)?.let { " · $it" }.orEmpty()}") +
        (week?.let { w -> w.lanes.map { lane -> LimitCards.laneText(lane, w) } + listOfNotNull(w.others?.let { o -> LimitCards.othersText(o, w) }) }.orEmpty())
}

/** Компактная строка лимита для списков: строки из [quotaInlineLines] с иконкой. */
@Composable
fun QuotaInline(u: ProviderUsage, modifier: Modifier = Modifier) {
    // The same early exits as in quotaInlineLines are repeated here because pct is needed for the
    // icon tint.
    val m = u.worst() ?: return
    val pct = m.usedPct ?: return
    val lines = quotaInlineLines(u)
    // An empty list means nothing is rendered, not an empty row.
    if (lines.isEmpty()) return
    val aged = u.outdated()
    val softColor = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Устаревший замер обесцвечивается: цветная иконка сказала бы
            // «лимит в норме», а это неизвестность.
            androidx.compose.material3.Icon(
                Icons.Outlined.Speed, null, Modifier.size(16.dp),
                tint = if (aged) softColor else quotaColor(pct),
            )
            AppText(
                lines.first(), color = softColor,
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        // The 22.dp indent is the 16.dp icon plus 6.dp spacing, so the extra lines align under the
        // first line's text.
        lines.drop(1).forEach {
            AppText(
                it, Modifier.padding(start = 22.dp), color = softColor,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
        }
    }
}
