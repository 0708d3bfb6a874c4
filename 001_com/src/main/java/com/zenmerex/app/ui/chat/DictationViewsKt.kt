package com.zenmerex.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/**
 * Строка над полем ввода с тем, что делает распознавание, — и только тогда, когда оно что-то
 * делает.
 */
@Composable
fun DictationStatus(
    dictator: Dictator,
    dictation: Dictation,
    /** Модификатор самой подписи. */
    textModifier: Modifier = Modifier,
) {
    // Строка видна только во время записи и распознавания.
    if (dictation !is Dictation.Recording && dictation !is Dictation.Transcribing) return
    // Подписываемся на where только тогда, когда строка видна.
    val where by dictator.where.collectAsState()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The early return leaves only Transcribing for the else branch, so the cast cannot fail.
        val what = when (dictation) {
            is Dictation.Recording -> "Запись"
            else -> if ((dictation as Dictation.Transcribing).sendAfter) "Распознаём · затем отправим" else "Распознаём"
        }
        // A blank where adds no separator.
        val preview = if (where.isBlank()) "" else " · $where"
        AppText(
            "$what$preview",
            textModifier,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Столбики громкости, нарисованные на Canvas.
 */
@Composable
fun Waveform(levels: List<Float>, modifier: Modifier) {
    // The colour is read here because the draw block is not composable.
    val tint = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        // With an empty list the loop never runs and nothing is drawn.
        val n = levels.size
        val w = size.width / (n * 2f)
        val midY = size.height / 2f
        for (i in 0 until n) {
            // Clamping keeps every bar inside the canvas.
            val lv = levels[i].coerceIn(0f, 1f)
            // Минимальная высота, чтобы столбик был виден и в тишине.
            val h = (size.height * 0.08f) + (size.height * 0.92f) * lv
            // Bars grow both ways from the vertical centre; level 0.5 gives a bar 54% of the
            // height.
            val top = midY - h / 2f
            // Each bar is centred in a 2w slot with w/2 gaps; width 200 and 10 levels give w = 10,
            // so bar 0 spans 5 to 15.
            val left = (i * 2f + 0.5f) * w
            drawRoundRect(tint, Offset(left, top), Size(w, h), CornerRadius(w / 2f, w / 2f))
        }
    }
}
