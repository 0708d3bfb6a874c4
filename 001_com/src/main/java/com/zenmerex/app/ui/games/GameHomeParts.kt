package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.LocalAppTokens
import java.time.Instant
import java.time.ZoneId

/**
 * Короткая плашка-исход партии.
 */
@Composable
fun GameChip(text: String, tone: ChipTone, modifier: Modifier = Modifier) {
    // Amber text is lighter on dark backgrounds and darker on light ones to keep contrast.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val ink = MaterialTheme.colorScheme.onSurface
    val t = LocalAppTokens.current
    // Tokens may be absent; fixed colours stand in.
    val win = t?.success ?: Color(0xFF2FB463)
    val loss = t?.danger ?: Color(0xFFE5484D)
    val (bg, fg) = when (tone) {
        ChipTone.Win -> win.copy(alpha = 0.16f) to win
        ChipTone.Loss -> loss.copy(alpha = 0.14f) to loss
        ChipTone.Draw -> ink.copy(alpha = 0.09f) to MaterialTheme.colorScheme.onSurfaceVariant
        ChipTone.Wait -> Color(0xFFF2C14E).copy(alpha = 0.22f) to
            if (dark) Color(0xFFF2C14E) else Color(0xFFA87405)
    }
    // Corner radius is half the height, giving fully rounded ends.
    Box(
        modifier = modifier
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(bg)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text shrinks from 12.5sp down to 10sp in 0.25sp steps to stay on one line.
        AppText(
            text = text,
            color = fg,
            autoSize = TextAutoSize.StepBased(10.sp, 12.5.sp, 0.25.sp),
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Из слова исхода ([word]) выбирает оттенок плашки. */
fun toneOf(word: String): ChipTone = when (word) {
    "Победа", "Не дурак" -> ChipTone.Win
    "Поражение" -> ChipTone.Loss
    else -> if (word.startsWith("Дурак")) ChipTone.Loss else ChipTone.Draw
}

/** «сегодня, 21:14» / «вчера» / «12 июля». */
fun pastDay(at: Long, now: Long): String {
    // Both instants use the same device zone, so "today" follows the phone's current time zone.
    val zone = ZoneId.systemDefault()
    val dt = Instant.ofEpochMilli(at).atZone(zone)
    val d = dt.toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Compares calendar days, not elapsed time. Any day other than today or yesterday, including
    // future ones, shows day and month without a year, so a date from last year reads like this
    // year's.
    return when (d) {
        today -> "сегодня, ${dt.hour.toString().padStart(2, '0')}:${dt.minute.toString().padStart(2, '0')}"
        today.minusDays(1) -> "вчера"
        else -> "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]}"
    }
}

/**
 * Genitive forms, indexed by monthValue - 1 (1..12).
 */
private val MONTHS = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)
