/*
 * Compose building blocks for a player control bar: a clock formatter, a seek gesture layer, a
 * drawn progress line, speed controls, and play/pause glyphs. SeekArea turns taps and horizontal
 * drags into a fraction from 0 to 1. It keeps the dragged fraction in local state while the finger
 * moves and calls onSeek once, on a tap or when the drag ends. Its content lambda gets either that
 * fraction or the clamped progress, which is the shape SeekLine draws from. SpeedSheet puts
 * SpeedSlider in an AdaptiveSheet, and the slider reports only snapped speeds that differ from the
 * current one.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import com.zenmerex.app.core.player.PlaybackSpeed
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton

import kotlin.math.abs

/** Часы воспроизведения: м:сс или ч:мм:сс. */
internal fun playClock(ms: Long): String {
    // Negative input is clamped to zero, and integer division drops the leftover milliseconds. For
    // example, 3_725_000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as
    // "1:02:05". 65_000 ms gives "1:05".
    val total = (ms.coerceAtLeast(0L)) / 1000
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    // Seconds are always two digits. Minutes are padded only when an hour part comes before them.
    val seconds = (total % 60).toString().padStart(2, '0')
    return if (hours > 0) {
        "$hours:${minutes.toString().padStart(2, '0')}:$seconds"
    } else {
        "$minutes:$seconds"
    }
}

/**
 * Слой перемотки поверх [content]: тап — перейти к точке, перетаскивание —
 * выбрать точку, над пальцем — всплывает текущее время. Доля прогона
 * (0..1) и признак перетаскивания уходят в [content].
 */
@Composable
internal fun SeekArea(
    progress: Float,
    durationMs: Long,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (progress: Float, dragging: Boolean) -> Unit,
) {
    // Starts at 1 and is kept at 1 or more by onSizeChanged, so the offset divisions below never
    // divide by zero before the first layout.
    var width by remember { mutableIntStateOf(1) }
    // Null means no drag is in progress. A value is the fraction currently under the finger.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    val haptic = LocalHapticFeedback.current
    // The pointerInput(Unit) blocks are not restarted on recomposition, so they read onSeek
    // through this holder to always call the newest lambda.
    val latestOnSeek = rememberUpdatedState(onSeek)

    // When disabled, no gesture detectors are attached, but content is still drawn from progress.
    val seekModifier = if (enabled) {
        Modifier
            .pointerInput(Unit) {
                // A tap seeks straight to the fraction of width under the finger. For example, x =
                // 150 on a 300 px wide area seeks to 0.5.
                detectTapGestures { offset ->
                    latestOnSeek.value((offset.x / width).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // The drag starts at the touch point and then adds each dx relative to the width.
                // Starting at x = 60 on 300 px gives 0.2, and a further +90 px gives 0.5. onSeek
                // fires only in onDragEnd, and a cancelled drag is dropped without seeking.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        dragFraction = (offset.x / width).coerceIn(0f, 1f)
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    },
                    onDragEnd = {
                        dragFraction?.let { latestOnSeek.value(it) }
                        dragFraction = null
                    },
                    onDragCancel = { dragFraction = null },
                    onHorizontalDrag = { change, dragDx ->
                        change.consume()
                        val current = dragFraction ?: 0f
                        dragFraction = (current + dragDx / width).coerceIn(0f, 1f)
                    },
                )
            }
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .onSizeChanged { width = it.width.coerceAtLeast(1) }
            .semantics { contentDescription = "Перемотка" }
            .then(seekModifier),
    ) {
        // Copying the state into a local lets the null checks below smart-cast it and keeps one
        // value for this whole composition.
        val dragging = dragFraction
        // While dragging, content shows the finger position instead of the playback progress. The
        // dragging flag lets it change its look.
        content(dragging ?: progress.coerceIn(0f, 1f), dragging != null)

        // The time bubble needs a positive duration to turn the fraction into a time, so otherwise
        // only content is shown.
        if (dragging != null && durationMs > 0) {
            val density = LocalDensity.current
            val label = density.run { 56.dp.roundToPx() }
            val rise = density.run { 34.dp.roundToPx() }
            // The popup is centered horizontally over the finger and lifted above the area's top.
            // For example, at fraction 0.5 on 300 px with a 112 px label (56 dp at density 2), x =
            // 150 - 56 = 94 and y is minus the rise.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(
                    x = (dragging * width).toInt() - label / 2,
                    y = -rise,
                ),
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp, 26.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(MaterialTheme.colorScheme.inverseSurface),
                    contentAlignment = Alignment.Center,
                ) {
                    // The shown time is fraction times duration. For example, 0.5 × 200_000 ms
                    // gives 100 s, shown as "1:40".
                    AppText(
                        text = playClock((dragging * durationMs).toLong()),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Тонкая линия прогона: фон во всю ширину, заполнение до [progress], при
 * перетаскивании линия утолщается и появляется «бусинка».
 */
@Composable
internal fun SeekLine(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
    dragging: Boolean = false,
) {
    // The canvas grows from 10 to 14 dp while dragging so the thicker stroke and the bead fit.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(if (dragging) 14.dp else 10.dp),
    ) {
        val strokeWidth = if (dragging) 4.dp.toPx() else 3.dp.toPx()
        // Puts the stroke in the vertical middle of the canvas.
        val y = (size.height - strokeWidth) / 2
        val radius = CornerRadius(strokeWidth / 2)
        // The full-width background track uses the same color at 30% alpha.
        drawRoundRect(
            color = color.copy(alpha = 0.30f),
            topLeft = Offset(0f, y),
            size = Size(size.width, strokeWidth),
            cornerRadius = radius,
        )
        // The filled part's width is proportional to progress. For example, 0.25 on a 400 px
        // canvas fills 100 px.
        drawRoundRect(
            color = color,
            topLeft = Offset(0f, y),
            size = Size(size.width * progress, strokeWidth),
            cornerRadius = radius,
        )
        if (dragging) {
            // The bead sits at the end of the fill, and its 6 dp radius makes it taller than the
            // stroke.
            drawCircle(
                color = color,
                radius = 6.dp.toPx(),
                center = Offset(size.width * progress, size.height / 2),
            )
        }
    }
}

/**
 * Кнопка «скорость» с понятной подписью: тап вызывает [onCycle], долгий
 * тап / ПКМ — [onMore].
 */
@Composable
internal fun SpeedChip(
    speed: Float,
    onCycle: () -> Unit,
    onMore: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    // A tap calls onCycle. A long press gives haptic feedback and then calls onMore, and a
    // secondary click passes onMore through onSecondaryClick.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .clip(RoundedCornerShape(10.dp))
            .combinedClickable(
                onClick = onCycle,
                onClickLabel = "Скорость",
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onMore()
                },
                onLongClickLabel = "Выбрать скорость",
            )
            .onSecondaryClick(onMore),
        contentAlignment = Alignment.Center,
    ) {
        // The label is a tinted pill whose background is the text color at 14% alpha.
        AppText(
            text = PlaybackSpeed.label(speed),
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(color.copy(alpha = 0.14f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/** Ползунок скорости 0,5–2,0× с подписями ступеней под ним. */
@Composable
internal fun SpeedSlider(
    speed: Float,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    // Holds the last snapped stop so haptic feedback fires once when the thumb moves onto a new
    // stop, not on every move event. It is set from the initial speed and then updated only by the
    // handlers below.
    var lastStop by remember { mutableStateOf(speed) }
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each raw slider value is snapped with PlaybackSpeed.snap. onChange fires only when the
        // snapped value differs from the current speed, so moving within one snap range sends
        // nothing.
        Slider(
            value = speed,
            onValueChange = { value ->
                val snapped = PlaybackSpeed.snap(value)
                if (snapped != lastStop && snapped in PlaybackSpeed.STOPS) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                lastStop = snapped
                if (snapped != speed) onChange(snapped)
            },
            valueRange = 0.5f..2f,
            modifier = Modifier.semantics {
                contentDescription = "Скорость ${PlaybackSpeed.label(speed)}"
            },
        )
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(36.dp),
        ) {
            // Ступени раскладываются по дорожке с отступом 10 dp от краёв.
            val thumbRadius = 10.dp
            // Labels follow the slider track, which is assumed to be inset by thumbRadius on each
            // side.
            val trackWidth = maxWidth - thumbRadius * 2
            for (stop in PlaybackSpeed.STOPS) {
                // Maps a speed in 0.5..2 to 0..1 along the track. For example, 1.25 gives 0.75 /
                // 1.5 = 0.5, and 2.0 gives 1.
                val fraction = (stop - 0.5f) / 1.5f
                // Float speeds are compared with a small tolerance rather than with equality.
                val current = abs(stop - speed) < 0.001f
                // The left edge is the stop position minus half the 52 dp box width, so the label
                // centers on the stop. For example, with maxWidth 320 dp the track is 300 dp, and
                // stop 1.25 gets an offset of 10 + 150 - 26 = 134 dp.
                Box(
                    Modifier
                        .offset(x = thumbRadius + trackWidth * fraction - 26.dp)
                        .size(52.dp, 36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(
                            onClick = { lastStop = stop; onChange(stop) },
                            role = null,
                            onClickLabel = "Скорость ${PlaybackSpeed.label(stop)}",
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label matching the current speed is shown in bold primary color.
                    AppText(
                        text = PlaybackSpeed.label(stop),
                        color = if (current) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/** Лист выбора скорости. */
@Composable
internal fun SpeedSheet(
    speed: Float,
    onChange: (Float) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet shows a header with the current speed label, a hint line, and the slider. Slider
    // changes go straight to onChange, so the caller must pass the new speed back in for the
    // header and slider to update.
    AdaptiveSheet(onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText(
                    "Скорость",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                AppText(
                    PlaybackSpeed.label(speed),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            AppText(
                "Голос звучит естественно на любой скорости. Скорость запоминается.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            SpeedSlider(
                speed = speed,
                onChange = onChange,
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
            )
        }
    }
}

/** Символ play/pause из набора Rounded; во время загрузки — колечко прогресса. */
@Composable
internal fun PlayGlyph(
    playing: Boolean,
    loading: Boolean,
    tint: Color,
    size: Dp = 28.dp,
) {
    // Loading is checked first, so the spinner wins even while playing is true. The ring is 6 dp
    // smaller than the icon size.
    when {
        loading -> CircularProgressIndicator(
            modifier = Modifier.size(size - 6.dp),
            color = tint,
            strokeWidth = 2.dp,
        )
        // The description names the action a press would take. While playing it reads "Пауза",
        // otherwise "Слушать".
        playing -> Icon(
            imageVector = Icons.Rounded.Pause,
            contentDescription = "Пауза",
            tint = tint,
            modifier = Modifier.size(size),
        )
        else -> Icon(
            imageVector = Icons.Rounded.PlayArrow,
            contentDescription = "Слушать",
            tint = tint,
            modifier = Modifier.size(size),
        )
    }
}

/** Кнопка-иконка, [label] уходит в описание для экранных чтецов. */
@Composable
internal fun RoundIconButton(
    onClick: () -> Unit,
    label: String,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The label is set as contentDescription on the button's modifier, so screen readers get a
    // name whatever icon content is passed in.
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = label },
        enabled = enabled,
    ) {
        content()
    }
}
