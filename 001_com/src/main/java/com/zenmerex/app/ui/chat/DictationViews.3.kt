package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.PcmWav
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Status strip for the current [dictation]: the failed or the waiting recording,
 * with its retry, skip and cancel actions and the kept recordings.
 */
@Composable
fun DictationNotices(
    dictator: Dictator,
    dictation: Dictation,
) {
    // Kept recordings are read off the main thread, and only while the dictation
    // is failed or waiting.
    val state by produceState<Pair<Dictation, KeptRecordings>?>(null, dictator, dictation) {
        // Captures the dictation this read is for, so the pair can be matched against the current
        // one once the IO read returns.
        val now = dictation
        value =
            if (now is Dictation.Failed || now is Dictation.Waiting) {
                // Only the failed and waiting states touch storage; every other state pairs with
                // None at once.
                now to withContext(Dispatchers.IO) { dictator.keptRecordings() }
            } else {
                now to KeptRecordings.None
            }
    }
    // A read made for a previous dictation is ignored.
    val onScreen = state?.takeIf { it.first == dictation }
    // While a read is pending or belongs to an older dictation, kept is None and lingering is 0.
    val kept = onScreen?.second ?: KeptRecordings.None
    val confirm = remember { mutableStateOf<String?>(null) }
    var confirmDrop by confirm
    // Longest of this dictation's own kept recordings in ms, or 0 when there are none; own
    // recordings of 45_000 and 72_000 ms give 72_000.
    val lingering = kept.own.maxOfOrNull { PcmWav.durationMs(it) } ?: 0L
    when (dictation) {
        is Dictation.Failed -> {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    dictation.message,
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Retry needs the audio, and either a retryable error or a job id.
                if (dictation.audio != null && (dictation.retryable || dictation.jobId != null)) {
                    TextButton(onClick = { dictator.retryDictation() }) { AppText("Повторить") }
                }
                if (dictation.audio != null && dictation.skipPiece != null) {
                    TextButton(onClick = { dictator.skipPiece() }) { AppText("Пропустить") }
                }
                IconButton(
                    onClick = {
                        dropDictation(dictator, dictation, onScreen != null, lingering, confirm) {
                            dictator.dismissDictationError()
                        }
                    },
                ) {
                    Icon(Icons.Outlined.Close, contentDescription = "Скрыть ошибку", Modifier.size(18.dp))
                }
            }
            // A failed dictation always shows its kept recordings, unlike the waiting one below.
            KeptRecordingActions(dictator, kept)
        }
        is Dictation.Waiting -> {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (dictation.busy) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (dictation.offline) Icons.Outlined.CloudOff else Icons.Outlined.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    AppText(
                        if (dictation.offline) "Запись ждёт связи" else "Запись сохранена",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    AppText(
                        dictation.message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // No action while busy. The elvis fires only when action is null, because the
                // TextButton call inside let returns Unit.
                if (!dictation.busy) {
                    dictation.action?.let { action ->
                        TextButton(onClick = { dictator.runSttAction(action) }) {
                            AppText(sttActionLabel(action))
                        }
                    } ?: TextButton(onClick = { dictator.retryDictation() }) { AppText("Проверить") }
                }
                IconButton(
                    onClick = {
                        dropDictation(dictator, dictation, onScreen != null, lingering, confirm) {
                            dictator.cancelDictation()
                        }
                    },
                ) {
                    Icon(Icons.Outlined.Close, contentDescription = "Отменить запись", Modifier.size(18.dp))
                }
            }
            // Kept recordings of a minute or longer get their actions shown.
            if (lingering >= 60_000L) {
                KeptRecordingActions(dictator, kept)
            }
        }
        else -> {}
    }
    // The dialog opens only when the pending confirmation names the current dictation's recording;
    // a confirmation left from another recording shows nothing.
    confirmDrop?.takeIf { it == dictator.recordingOf(dictation) }?.let { piece ->
        DropRecordingDialog(lingering, kept.all.isNotEmpty(), { confirmDrop = null }) { dropConfirmed(dictator, piece, confirm) }
    }
}
