package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.files.FileActions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Chat dictation helpers that build the kept-recording action buttons
// (send, save and share) and draw the level waveform bars.
// Helpers used below and defined elsewhere in this file:
//   fun isSaving(saving: MutableState<Boolean>): Boolean
//   fun setSaving(saving: MutableState<Boolean>, value: Boolean)
//   fun isSent(sent: MutableState<Boolean>): Boolean
//   fun countedLabel(word: String, n: Int): String
//   fun sendOwn(dictator: Dictator, kept: KeptRecordings, sent: MutableState<Boolean>)
//   fun RowScope.sendButtonContent(kept: KeptRecordings, sent: MutableState<Boolean>)
@Composable
private fun FlowRowScope.keptRecordingButtons(
    dictator: Dictator,
    kept: KeptRecordings,
    sent: MutableState<Boolean>,
    scope: CoroutineScope,
    waiting: List<File>,
    actions: List<FileActions>,
    all: List<File>,
    picked: MutableState<*>,
    saving: MutableState<Boolean>,
) {
    if (dictator.sendsFiles && kept.own.isNotEmpty()) {
        val enabled = !isSent(sent)
        TextButton(
            onClick = { sendOwn(dictator, kept, sent) },
            enabled = enabled,
            content = { sendButtonContent(kept, sent) },
        )
    }
    val enabledSave = !isSaving(saving)
    TextButton(
        onClick = { startSaving(scope, saving, waiting, actions, all, dictator, picked) },
        enabled = enabledSave,
        content = { saveButtonContent(waiting) },
    )
    // When kept.own is empty this falls back to all, so all must then be non-empty or first()
    // throws.
    val first = kept.own.firstOrNull() ?: all.first()
    // actions is indexed in step with all; a file not found in all (index -1) uses actions[0].
    val share = actions[all.indexOf(first).coerceAtLeast(0)]
    if (share.canShare) {
        TextButton(onClick = { share.share(first) }, content = { androidx.compose.material3.Text("Поделиться…") })
    }
}

private fun startSaving(scope: CoroutineScope, saving: MutableState<Boolean>, waiting: List<File>, actions: List<FileActions>, all: List<File>, dictator: Dictator, picked: MutableState<*>) {
    // The flag is set before launching, so the save button is disabled at once and a quick second
    // tap cannot start another save.
    setSaving(saving, true)
    scope.launch { saveKeptRecordings(waiting, actions, all, dictator, picked, saving) }
}

@Composable
private fun RowScope.saveButtonContent(waiting: List<File>) {
    Icon(Icons.Outlined.Download, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    AppText(countedLabel("Сохранить", waiting.size))
}

// Draws the latest levels as centred rounded bars, as many as fit the width (1 to 40).
private fun drawBars(levels: List<Float>, color: Color, canvas: DrawScope) {
    val gap = canvas.run { 3.dp.toPx() }
    // Example: 100px wide with 3dp at 6px gives (100 + 6) / (6 + 6) = 8 bars.
    val bars = (((canvas.size.width + gap) / (canvas.run { 3.dp.toPx() } + gap)).toInt()).coerceIn(1, 40)
    // With 8 bars that is (100 - 6 * 7) / 8 = 7.25px each, never below 2px.
    val w = ((canvas.size.width - gap * (bars - 1)) / bars).coerceAtLeast(2f)
    val data = levels.takeLast(bars)
    for (i in 0 until bars) {
        // Levels are right-aligned, so with fewer levels than bars the leading bars get level 0.
        val v = data.getOrElse(i - (bars - data.size)) { 0f }
        // Height is a 4dp floor plus the level over the rest; at 40px tall, 8px floor and level
        // 0.5: 8 + 0.5 * 32 = 24px.
        val h = ((canvas.run { 4.dp.toPx() } + v * (canvas.size.height - canvas.run { 4.dp.toPx() })))
            .coerceAtMost(canvas.size.height)
        val x = i * (w + gap)
        canvas.drawRoundRect(
            color = color,
            topLeft = Offset(x, (canvas.size.height - h) / 2),
            size = Size(w, h),
            cornerRadius = CornerRadius(w / 2, w / 2),
        )
    }
}
