/*
 * Compose UI for voice dictation in chat. It builds a control row for an active recording or
 * transcription, a notice strip for failed or waiting recordings with their kept audio files, a
 * one-line status caption and two bar-style level meters. The views pick what to show from a
 * Dictation value and call into Dictator for every action, so results come back as a new Dictation
 * and recompose the views. Drop confirmations keep the pending recording id in a MutableState.
 * Their dialog shows only while that id still equals dictator.recordingOf(dictation), so a request
 * made stale by a state change stays hidden. Kept recordings are read on Dispatchers.IO and passed
 * down to the send, save and share buttons.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Text
import com.zenmerex.app.ui.AlertDialog
import zenmerex.shared.generated.resources.Res
import zenmerex.shared.generated.resources.btn_cancel
import zenmerex.shared.generated.resources.dictation_discard_recording
import zenmerex.shared.generated.resources.dictation_drop_title
import zenmerex.shared.generated.resources.dictation_keep_recording
import zenmerex.shared.generated.resources.dictation_recorded_duration
import org.jetbrains.compose.resources.stringResource
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.runtime.produceState
import com.zenmerex.app.core.voice.PcmWav
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.rememberFileActions
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.rounded.Square
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.zenmerex.app.core.voice.SttAction
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.outlined.Download
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.zenmerex.app.ui.files.FileActions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.Canvas
import androidx.compose.ui.text.style.TextAlign

/** Recordings at least this long ask for confirmation before the cancel button drops them. */
const val KEPT_LONG_MS = 60_000L

/**
 * Control row shown while a dictation is in progress. It has four controls: cancel, the waveform
 * or transcription progress, finish to draft, and finish and send. The cancel button asks for
 * confirmation only when the state is Transcribing and dictator.recordingMs for its opId is at
 * least KEPT_LONG_MS; the variable named seconds holds that millisecond value. In every other
 * case, including Recording, cancel calls cancelDictation at once.
 */
@Composable
fun DictationRow(dictator: Dictator, dictation: Dictation, buzz: () -> Unit) {
    // Null when no chat registry is provided or it has no away display; the effect below is then
    // skipped.
    val away = LocalChatRegistry.current?.awayDictation
    val host = LocalTalkHost.current
    if (away != null) {
        // Keyed on away, dictator and host, so a change to any of them disposes the old
        // registration before show runs again.
        DisposableEffect(away, dictator, host) { dictationRowEffect(away, dictator, host, this) }
    }
    // Recomposes the row each time the dictator publishes a new list of levels, which feeds the
    // waveform.
    val levels by dictator.levels.collectAsState()
    // Milliseconds shown by the timer, polled from the dictator rather than counted locally.
    var elapsed by remember { mutableLongStateOf(0L) }
    val recording = dictation is Dictation.Recording
    // Keyed on the Boolean, so the effect is cancelled and relaunched each time the row enters or
    // leaves recording. When launched in a non-recording state, the loop ends at once.
    LaunchedEffect(recording) {
        // Polls four times a second; the timer text therefore lags the real length by up to 250
        // ms.
        while (dictation is Dictation.Recording) {
            // Reading elapsedMs from the dictator means a recomposition or relaunch never resets
            // the shown time.
            elapsed = dictator.elapsedMs()
            delay(250)
        }
    }
    // True only while transcribing with a send queued. It disables the send button and swaps its
    // arrow for a spinner.
    val sendAfter = (dictation as? Dictation.Transcribing)?.sendAfter ?: false
    // The recording's opId and length while dropping it awaits confirmation.
    val askingState = remember { mutableStateOf<Pair<String, Long>?>(null) }
    // Delegated read and write of askingState; recordingDropConfirm gets the state object itself
    // so it can clear it.
    var asking by askingState

    // Fixed 64 dp height, so switching between the waveform and the progress text does not make
    // the row jump.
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
            // The waveform and timer are shown only in the Recording state; every other state
            // falls through to the progress line.
            if (recording) {
                Waveform(levels, Modifier.fillMaxWidth().height(28.dp))
                // Minutes and seconds from milliseconds, for example elapsed 125000 gives
                // 125000/60000 = 2 and 125 % 60 = 5, shown as 02:05. Minutes are not capped, so a
                // recording of 100 minutes or more shows three digits.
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
                    // The piece counter appears only when a Transcribing state reports more than
                    // one piece. A single piece, or any other state, shows the plain label.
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
        // Hand-built send button. It uses primaryContainer and ignores taps while sendAfter is
        // set, so a queued send cannot be requested twice.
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
                    // send = true asks the dictator to send once transcription finishes; the row
                    // then shows sendAfter from the next Transcribing state.
                    dictator.finishDictation(send = true)
                }
                .semantics { DictationRowSemantics(this) },
            contentAlignment = Alignment.Center,
        ) {
            // The arrow icon has no content description; the Box's semantics supply the spoken
            // label instead.
            if (sendAfter) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Icon(Icons.Outlined.ArrowUpward, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
    // Leaves the composable early unless a confirmation is pending for the dictation now shown. If
    // the dictation moves on, the pair stays in asking but the dialog stays hidden; it shows again
    // only if recordingOf returns the same id.
    val (askId, seconds) = asking?.takeIf { it.first == dictator.recordingOf(dictation) } ?: return
    // Confirm before dropping a long recording.
    DropRecordingDialog(
        seconds,
        false,
        { asking = null },
        onDrop = { recordingDropConfirm(dictator, askId, askingState) },
    )
}

/** Asks whether to drop a recording of [ms] milliseconds; [text] replaces the default message. */
@Composable
fun DropRecordingDialog(
    ms: Long,
    canKeep: Boolean,
    onDismiss: () -> Unit,
    text: String? = null,
    onDrop: () -> Unit
) {
    // The dialog does not close itself on onDrop; each caller clears its own pending state in the
    // drop callback. Rounding example: ms 59600 gives (59600 + 500) / 1000 = 60 seconds.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.dictation_drop_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Round the recorded length to whole seconds
                val secs = ((ms + 500L) / 1000L)
                // A non-null text replaces the duration line entirely, so secs is then unused.
                Text(text ?: stringResource(Res.string.dictation_recorded_duration, secs))
                // The keep hint is shown only when the caller has kept recordings that can still
                // be sent or saved.
                if (canKeep) {
                    Text(
                        text = stringResource(Res.string.dictation_keep_recording),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        scrollableText = true,
        confirmButton = {
            TextButton(onClick = onDrop) { Text(stringResource(Res.string.dictation_discard_recording)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.btn_cancel)) }
        }
    )
}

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
        // The dictation value this run was started for. It is stored with the result, so a read
        // that finishes after the state has changed can be recognised.
        val now = dictation
        value =
            if (now is Dictation.Failed || now is Dictation.Waiting) {
                // Reading kept recordings touches files, so it runs on the IO dispatcher.
                // produceState restarts this block, and cancels the old one, on each change of
                // dictator or dictation.
                now to withContext(Dispatchers.IO) { dictator.keptRecordings() }
            } else {
                // Other states skip the file read and report no kept recordings.
                now to KeptRecordings.None
            }
    }
    // A read made for a previous dictation is ignored.
    val onScreen = state?.takeIf { it.first == dictation }
    // Until the read for the current dictation finishes, the strip behaves as if nothing is kept.
    val kept = onScreen?.second ?: KeptRecordings.None
    // Holds the recording id whose drop awaits confirmation; null when no dialog is pending.
    val confirm = remember { mutableStateOf<String?>(null) }
    var confirmDrop by confirm
    // Length in milliseconds of the longest recording in kept.own, or 0 when there is none. It
    // decides whether closing asks first and which length the dialog shows.
    val lingering = kept.own.maxOfOrNull { PcmWav.durationMs(it) } ?: 0L
    when (dictation) {
        is Dictation.Failed -> {
            // Failed state: the error message takes the free width, and the buttons follow on the
            // right.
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
                // Retry needs the failed audio and either a retryable error or a job id to resume.
                if (dictation.audio != null && (dictation.retryable || dictation.jobId != null)) {
                    TextButton(onClick = { dictator.retryDictation() }) { AppText("Повторить") }
                }
                // Skip appears only when there is audio and the failure names a piece that can be
                // skipped.
                if (dictation.audio != null && dictation.skipPiece != null) {
                    TextButton(onClick = { dictator.skipPiece() }) { AppText("Пропустить") }
                }
                // Passes onScreen != null as loaded, so no confirmation can be requested before
                // the kept recordings for this dictation have been read.
                IconButton(
                    onClick = {
                        dropDictation(dictator, dictation, onScreen != null, lingering, confirm) {
                            // For a failure, confirming or skipping the question dismisses the
                            // error rather than cancelling the dictation.
                            dictator.dismissDictationError()
                        }
                    },
                ) {
                    Icon(Icons.Outlined.Close, contentDescription = "Скрыть ошибку", Modifier.size(18.dp))
                }
            }
            // Shown under every failure; KeptRecordingActions draws nothing when the list is
            // empty.
            KeptRecordingActions(dictator, kept)
        }
        is Dictation.Waiting -> {
            // Waiting state: a recording that is saved but not yet transcribed, either busy,
            // offline or waiting for a step.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A busy wait shows a spinner and hides the action buttons. Otherwise the icon
                // tells offline waits apart from other waits.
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
                // When the state offers a speech step, its button runs that step. Otherwise a
                // check button calls retryDictation.
                if (!dictation.busy) {
                    dictation.action?.let { action ->
                        TextButton(onClick = { dictator.runSttAction(action) }) {
                            AppText(sttActionLabel(action))
                        }
                    } ?: TextButton(onClick = { dictator.retryDictation() }) { AppText("Проверить") }
                }
                // In the waiting state, the close button cancels the dictation, after confirmation
                // if a long kept recording would go with it.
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
                // Shorter kept recordings get no buttons while waiting, unlike the failed state,
                // which always offers them.
                KeptRecordingActions(dictator, kept)
            }
        }
        else -> {}
    }
    // The dialog shows only while the pending id matches the current recording. It offers the keep
    // hint when any kept file exists, and dropConfirmed clears the request before dropping.
    confirmDrop?.takeIf { it == dictator.recordingOf(dictation) }?.let { piece ->
        DropRecordingDialog(lingering, kept.all.isNotEmpty(), { confirmDrop = null }) { dropConfirmed(dictator, piece, confirm) }
    }
}

// Rounds a duration in milliseconds to the nearest whole minute.
fun recordingMinutes(ms: Long): Long = (ms + 30000) / 60000

/**
 * Buttons for the kept audio files: send the dictator's own recordings, save the ones not yet
 * picked, and share one.
 */
@Composable
private fun KeptRecordingActions(
  dictator: Dictator,
  kept: KeptRecordings,
) {
  val all = kept.all
  // With no kept files, nothing is composed, and none of the state below is remembered.
  if (all.isEmpty()) return
  // The scope is tied to this composable; a save launched from it is cancelled when the buttons
  // leave the composition.
  val scope = rememberCoroutineScope()
  // One set of file actions per kept recording, keyed by its path.
  val actions = all.map { f ->
    key(f.path) {
      // key ties each remembered FileActions to its file path, so it stays with that file when the
      // list is reordered or shrinks. Status messages from the file actions go to dictator.tell.
      rememberFileActions(FileTarget.local(f, recordingName(f), mimeType = "audio/wav"), {}, { _, _ -> }) { showStatus(dictator, it) }
    }
  }
  // Paths the user has picked; reset whenever the set of kept files changes.
  val saving = remember { mutableStateOf(false) }
  val picked = remember(all.map { it.path }) { mutableStateOf(setOf<String>()) }
  // Recordings not picked yet; falls back to all of them when every one is picked.
  val waiting = all.filter { it.path !in picked.value }.ifEmpty { all }
  val own = kept.own
  // The sent mark is reset when the set of own recording paths changes, so new recordings can be
  // sent again.
  val sent = remember(own.map { it.path }) { mutableStateOf(false) }
  // FlowRow wraps the buttons onto more lines when they do not fit the width.
  FlowRow(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
  ) {
    keptRecordingButtons(dictator, kept, sent, scope, waiting, actions, all, picked, saving)
  }
}

/**
 * Written through MutableState, so the send button recomposes with its disabled state and its new
 * label.
 */
private fun markKeptSent(sent: MutableState<Boolean>, value: Boolean) { sent.value = value }

private fun isSent(sent: MutableState<Boolean>): Boolean = sent.value

private fun isSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

/** The words of the button of a speech step. */
private fun sttActionLabel(action: SttAction): String = action.label

/**
 * Drops [dictation] with [drop], after asking when a kept recording a minute long or more would
 * go with it; [loaded] says whether the kept recordings have been read yet.
 */
private fun dropDictation(dictator: Dictator, dictation: Dictation, loaded: Boolean, lingering: Long, confirm: MutableState<String?>, drop: () -> Unit) {
    // Null when the dictation has no recording; such a dictation is always dropped without asking.
    val id = dictator.recordingOf(dictation)
    // Asks only when kept recordings are loaded, an id exists and the longest is at least
    // KEPT_LONG_MS. For example, 59999 ms drops at once, while 60000 ms stores the id and opens
    // the dialog.
    if (loaded && id != null && lingering >= KEPT_LONG_MS) confirm.value = id else drop()
}

// Appends the count in parentheses only when there is more than one item.
private fun countedLabel(word: String, n: Int): String =
    if (n > 1) "$word ($n)" else word

private fun dictationStatusText(where: State<String>): String = where.value

/**
 * Shows the dictation away from the chat for as long as the DisposableEffect lives. show returns
 * the function that takes that display down again.
 */
private fun dictationRowEffect(
    away: AwayDictation,
    dictator: Dictator,
    host: Any?,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val gone = away.show(dictator, host)
    // Calls the function returned by show when the effect leaves the composition or its keys
    // change.
    return scope.onDispose { gone() }
}

/**
 * The icon's spoken text follows the state, because the same button cancels either the recording
 * or the transcription.
 */
@Composable
private fun DictationRowStopIcon(recording: Boolean) = Icon(
    Icons.Outlined.Close,
    if (recording) "Отменить запись" else "Отменить распознавание"
)

/**
 * Drawn smaller and in the outline colour when not recording, matching the finish button, which is
 * disabled then.
 */
@Composable
private fun DictationRowCancelIcon(recording: Boolean) {
    val iconSize = if (recording) 20.dp else 14.dp
    val tint = if (recording) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline
    val desc = "Закончить запись в черновик"
    Icon(Icons.Rounded.Square, desc, Modifier.size(iconSize), tint)
}

/**
 * Gives the send Box a spoken label, since its icon has a null content description.
 */
private fun DictationRowSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Закончить запись и отправить"
}

/**
 * Clears the pending pair first so the dialog closes, then asks the dictator to drop the
 * recording.
 */
private fun recordingDropConfirm(dictator: Dictator, id: String, asking: MutableState<Pair<String, Long>?>) {
    asking.value = null
    dictator.dropRecording(id)
}

@Composable
private fun dropRecordingDropButton(onDrop: () -> Unit) = TextButton(onClick = onDrop) {
    AppText("Удалить запись")
}

@Composable
private fun dropRecordingDismissButton(onDismiss: () -> Unit) = TextButton(onClick = onDismiss) {
    AppText("Отмена")
}

/**
 * Builds a drop message with the length in whole minutes. For example, 90000 ms gives (90000 +
 * 30000) / 60000 = 2 and 89999 ms gives 1; below 60000 ms no length is given.
 */
@Composable
private fun dropRecordingText(text: String?, ms: Long, canKeep: Boolean) =
    AppText(text ?: buildString {
        append(if (ms >= 60_000) "Запись на ${recordingMinutes(ms)} мин" else "Запись")
        append(" пропадёт из этого чата.")
        // The hint about sending or saving first is added only when canKeep is true.
        if (canKeep) append(" Сначала её можно отправить или сохранить.")
    })

@Composable
private fun dictationNoticeLabel(action: SttAction, scope: RowScope) = AppText(action.label)

/**
 * Same order as recordingDropConfirm: the confirmation is cleared before the drop, so the dialog
 * disappears even if the drop changes nothing.
 */
private fun dropConfirmed(dictator: Dictator, id: String, confirm: MutableState<String?>) {
    confirm.value = null
    dictator.dropRecording(id)
}

private fun showStatus(dictator: Dictator, text: String) = dictator.tell(text)

/**
 * Marks the recordings as sent before the call, so the button disables and relabels immediately.
 */
private fun sendOwn(dictator: Dictator, kept: KeptRecordings, sent: MutableState<Boolean>) {
    markKeptSent(sent, true)
    dictator.sendRecordings(kept.own)
}

@Composable
private fun RowScope.sendButtonContent(kept: KeptRecordings, sent: MutableState<Boolean>) {
    Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    // After a send the label stays on sent until the own paths change; before that, it shows the
    // count when there is more than one.
    val label = if (isSent(sent)) "Отправлено" else countedLabel("Отправить", kept.own.size)
    AppText(label)
}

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
    picked: MutableState<Set<String>>,
    saving: MutableState<Boolean>,
) {
    // Sending is offered only when the dictator can send files and some recordings are the
    // dictator's own.
    if (dictator.sendsFiles && kept.own.isNotEmpty()) {
        val enabled = !isSent(sent)
        TextButton(
            onClick = { sendOwn(dictator, kept, sent) },
            enabled = enabled,
            content = { sendButtonContent(kept, sent) },
        )
    }
    // The save button is disabled while saving is true. startSaving sets the flag before
    // launching, so a second tap cannot start another save.
    val enabledSave = !isSaving(saving)
    TextButton(
        onClick = { startSaving(scope, saving, waiting, actions, all, dictator, picked) },
        enabled = enabledSave,
        content = { saveButtonContent(waiting) },
    )
    // Prefers the first own recording and otherwise takes the first kept file. all is non-empty
    // here because the caller returns early when it is empty.
    val first = kept.own.firstOrNull() ?: all.first()
    // indexOf gives -1 when first is not in all; coercing it to 0 then uses the first file's
    // actions.
    val share = actions[all.indexOf(first).coerceAtLeast(0)]
    // The share button appears only when those file actions report that sharing is possible.
    if (share.canShare) {
        TextButton(onClick = { share.share(first) }, content = { androidx.compose.material3.Text("Поделиться…") })
    }
}

/**
 * Sets the saving flag synchronously, then runs saveKeptRecordings in the composition scope with
 * the same state objects.
 */
private fun startSaving(scope: CoroutineScope, saving: MutableState<Boolean>, waiting: List<File>, actions: List<FileActions>, all: List<File>, dictator: Dictator, picked: MutableState<Set<String>>) {
    setSaving(saving, true)
    scope.launch { saveKeptRecordings(waiting, actions, all, dictator, picked, saving) }
}

@Composable
private fun RowScope.saveButtonContent(waiting: List<File>) {
    Icon(Icons.Outlined.Download, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    // The count is of waiting files, which is every kept file once all of them have been picked.
    AppText(countedLabel("Сохранить", waiting.size))
}

// Draws the latest levels as centred rounded bars, as many as fit the width (1 to 40).
private fun drawBars(levels: List<Float>, color: Color, canvas: DrawScope) {
    // The 3 dp gap between bars also serves as the minimum bar width in the count below.
    val gap = canvas.run { 3.dp.toPx() }
    // Counts how many 3 dp bars with 3 dp gaps fit. At density 1 a 200 px canvas gives (200 + 3) /
    // 6 = 33 bars, which is kept within 1 to 40.
    val bars = (((canvas.size.width + gap) / (canvas.run { 3.dp.toPx() } + gap)).toInt()).coerceIn(1, 40)
    // Spreads the leftover width over the bars. In the same example, (200 - 3 × 32) / 33 ≈ 3.15
    // px, never below 2 px.
    val w = ((canvas.size.width - gap * (bars - 1)) / bars).coerceAtLeast(2f)
    val data = levels.takeLast(bars)
    for (i in 0 until bars) {
        // Aligns the data to the right edge. With 33 bars and 10 levels, bars 0 to 22 get a
        // negative index and draw at level 0, so the newest level is always last.
        val v = data.getOrElse(i - (bars - data.size)) { 0f }
        // Every bar is at least 4 dp tall, with the level scaling the rest of the height. The
        // result is capped at the canvas height, so levels above 1 do not overflow.
        val h = ((canvas.run { 4.dp.toPx() } + v * (canvas.size.height - canvas.run { 4.dp.toPx() })))
            .coerceAtMost(canvas.size.height)
        val x = i * (w + gap)
        // Vertically centred, with corner radius half the width, which gives bars with round ends.
        canvas.drawRoundRect(
            color = color,
            topLeft = Offset(x, (canvas.size.height - h) / 2),
            size = Size(w, h),
            cornerRadius = CornerRadius(w / 2, w / 2),
        )
    }
}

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
    // Caption is centred across the full width, 6 dp below whatever comes above it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The cast cannot fail: the early return above leaves only Recording and Transcribing, and
        // Recording is matched first.
        val what = when (dictation) {
            is Dictation.Recording -> "Запись"
            else -> if ((dictation as Dictation.Transcribing).sendAfter) "Распознаём · затем отправим" else "Распознаём"
        }
        // The where text is appended after a separator only when it is not blank.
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
    // Draws one bar per level with no cap on the count, so the caller decides how many levels to
    // pass.
    val tint = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        val n = levels.size
        // Each level gets a slot two bar widths wide. For example, 200 px and 50 levels give w = 2
        // px. With no levels, the loop below does not run.
        val w = size.width / (n * 2f)
        val midY = size.height / 2f
        for (i in 0 until n) {
            // Levels are clamped to 0..1, so out-of-range values draw as silence or full height.
            val lv = levels[i].coerceIn(0f, 1f)
            // Минимальная высота, чтобы столбик был виден и в тишине.
            val h = (size.height * 0.08f) + (size.height * 0.92f) * lv
            // Centres the bar on the middle line, so it grows up and down equally.
            val top = midY - h / 2f
            // Bar i covers 2i + 0.5 to 2i + 1.5 widths, leaving half a width on each side. For
            // example, bar 0 starts at 0.5w.
            val left = (i * 2f + 0.5f) * w
            drawRoundRect(tint, Offset(left, top), Size(w, h), CornerRadius(w / 2f, w / 2f))
        }
    }
}
