package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.LocalTalkHost
import kotlinx.coroutines.delay

/** Recordings at least this long ask for confirmation before the cancel button drops them. */
const val KEPT_LONG_MS = 60_000L

@Composable
fun DictationRow(dictator: Dictator, dictation: Dictation, buzz: () -> Unit) {
    // The away-dictation effect is only registered when the chat registry provides one.
    val away = LocalChatRegistry.current?.awayDictation
    val host = LocalTalkHost.current
    if (away != null) {
        // Keyed on all three values, so the effect is disposed and re-run whenever any of them
        // changes.
        DisposableEffect(away, dictator, host) { dictationRowEffect(away, dictator, host, this) }
    }
    val levels by dictator.levels.collectAsState()
    var elapsed by remember { mutableLongStateOf(0L) }
    val recording = dictation is Dictation.Recording
    // Restarts when recording flips. The poll refreshes the timer every 250 ms only while the
    // captured dictation is Recording. Elapsed keeps its last value afterwards.
    LaunchedEffect(recording) {
        while (dictation is Dictation.Recording) {
            elapsed = dictator.elapsedMs()
            delay(250)
        }
    }
    // False whenever the dictation is not Transcribing, so the send button stays enabled then.
    val sendAfter = (dictation as? Dictation.Transcribing)?.sendAfter ?: false
    // The recording's opId and length while dropping it awaits confirmation.
    val askingState = remember { mutableStateOf<Pair<String, Long>?>(null) }
    // Delegates to askingState so that recordingDropConfirm can clear the very same state object.
    var asking by askingState

    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // (1) cancel; a long recording asks before it is dropped.
        IconButton(
            onClick = {
                buzz()
                val op = dictation as? Dictation.Transcribing
                val seconds = op?.let { dictator.recordingMs(it.opId) } ?: 0L
                if (op != null && seconds >= KEPT_LONG_MS) asking = op.opId to seconds
                else dictator.cancelDictation()
            },
            modifier = Modifier.size(48.dp),
        ) { DictationRowStopIcon(recording) }

        // (2) waveform and timer while recording, otherwise transcription progress.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
            if (recording) {
                Waveform(levels, Modifier.fillMaxWidth().height(28.dp))
                // Minutes are not capped. 125_000 ms shows "02:05", and 3_600_000 ms shows
                // "60:00".
                AppText(
                    String.format("%02d:%02d", elapsed / 60000, elapsed / 1000 % 60),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    val op = dictation as? Dictation.Transcribing
                    // The piece counter is shown only when the transcription is split into more
                    // than one piece.
                    val what = if (op != null && op.pieces > 1) "Распознаём часть ${op.piece} из ${op.pieces}" else "Распознаём"
                    AppText(
                        if (sendAfter) "$what · отправим" else "$what…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // (3) finish without sending; enabled only while recording.
        IconButton(
            onClick = {
                buzz()
                dictator.finishDictation(send = false)
            },
            modifier = Modifier.size(48.dp),
            enabled = recording,
        ) { DictationRowCancelIcon(recording) }

        // (4) finish and send; shows a spinner and ignores taps while a send is pending.
        Spacer(Modifier.width(4.dp))
        // Clicks are disabled while sendAfter is set, so finishDictation(send = true) cannot be
        // triggered twice for one pending send.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(
                    if (sendAfter) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.primary,
                )
                .clickable(enabled = !sendAfter) {
                    buzz()
                    dictator.finishDictation(send = true)
                }
                .semantics { DictationRowSemantics(this) },
            contentAlignment = Alignment.Center,
        ) {
            if (sendAfter) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Icon(Icons.Outlined.ArrowUpward, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
    // The dialog appears only while a request is pending and its opId still matches
    // dictator.recordingOf(dictation). Otherwise composition stops here, and a stale request stays
    // stored but hidden.
    val (askId, seconds) = asking?.takeIf { it.first == dictator.recordingOf(dictation) } ?: return
    // Confirm before dropping a long recording.
    DropRecordingDialog(
        seconds,
        false,
        { asking = null },
        onDelete = { recordingDropConfirm(dictator, askId, askingState) },
    )
}
