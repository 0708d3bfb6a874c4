package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The tail side gets Edge minus this as outer padding and this back as body padding, so both sides
 * total 16 dp (10 + 6 against 16 + 0).
 */
private val BubbleTail = 6.dp
internal val Round = 20.dp
internal val Tight  = 6.dp
internal val TailRise = 14.dp

private val Edge       = 16.dp

private val ChipHeight = 26.dp
private val ChipPad = 8.dp
private val ChipGap = 6.dp
private val ChipEmoji = 15.sp

private val MetaGap = 10.dp
private val MetaDrop = 3.dp

/** Место под хвост пузыря: на него сужается внешний зазор ряда. */
val bubbleTail: Dp get() = BubbleTail

/** Внешние боковые поля ряда: со стороны хвоста поле меньше на [BubbleTail]. */
fun Modifier.bubbleRow(mine: Boolean): Modifier =
    padding(
        start = if (mine) Edge else Edge - BubbleTail,
        end = if (mine) Edge - BubbleTail else Edge,
    )

/** Отступ тела пузыря со стороны хвоста. */
fun Modifier.bubbleBody(mine: Boolean): Modifier =
    padding(
        start = if (mine) 0.dp else BubbleTail,
        end = if (mine) BubbleTail else 0.dp,
    )

/**
 * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe; it uses
 * the device's default time zone.
 */
fun bubbleClock(atMs: Long): String =
    SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(atMs))

fun viewerWhen(atMs: Long): String =
    SimpleDateFormat("d MMMM, HH:mm", Locale.forLanguageTag("ru")).format(Date(atMs))

/** Время и, если есть, галочки доставки в углу пузыря. */
@Composable
fun BubbleMeta(
    time: String,
    ticks: TickState?,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        AppText(
            text = time,
            color = ink.copy(alpha = 0.72f),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
        if (ticks != null) {
            Spacer(Modifier.width(3.dp))
            MessageTicks(
                ticks,
                ink.copy(alpha = if (ticks == TickState.Read) 0.95f else 0.78f),
                Modifier,
                9.5.dp,
                MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** Ширина, которую займёт [BubbleMeta]: текст времени плюс место под галочки. */
@Composable
fun rememberMetaWidth(time: String, ticks: TickState?): Dp {
    val density = LocalDensity.current
    // Caches up to four measured text layouts.
    val measurer = rememberTextMeasurer(4)
    val style = MaterialTheme.typography.labelSmall
    // Keyed on density and style too, so a font-scale or theme change re-measures instead of
    // reusing a stale width.
    return remember(time, ticks, style, density) {
        with(density) {
            val textWidth = measurer.measure(time, style).size.width.toDp()
            textWidth + when (ticks) {
                null -> 0.dp
                // Keep these widths in step with BubbleMeta: 3.dp is its Spacer and 9.5.dp the
                // tick size it passes, so Read reserves 3 + 18.05 = 21.05 dp.
                TickState.Read -> 3.dp + 9.5.dp * 1.9f
                TickState.Sent -> 3.dp + 9.5.dp * 1.4f
                else -> 3.dp + 13.dp
            }
        }
    }
}
