package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.rounded.Square
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.SttAction
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton

private fun markKeptSent(sent: MutableState<Boolean>, value: Boolean) { sent.value = value }

// Appends the count in parentheses only when there is more than one item.
private fun keptCountedLabel(word: String, n: Int): String =
    if (n > 1) "$word ($n)" else word

private fun dictationStatusText(where: State<String>): String = where.value

private fun dictationRowDisposable(
    away: AwayDictation,
    dictator: Dictator,
    host: Any,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // show() returns its own undo; keeping it lets the row withdraw exactly what it registered
    // once it leaves composition.
    val gone = away.show(dictator, host)
    return scope.onDispose { gone() }
}

@Composable
private fun dictationRowCancelIcon(recording: Boolean) = Icon(
    Icons.Outlined.Close,
    if (recording) "Отменить запись" else "Отменить распознавание"
)

@Composable
private fun dictationRowRecordingIcon(recording: Boolean) {
    val iconSize = if (recording) 20.dp else 14.dp
    val tint = if (recording) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline
    val desc = "Закончить запись в черновик"
    Icon(Icons.Rounded.Square, desc, Modifier.size(iconSize), tint)
}

private fun dictationRowSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Закончить запись и отправить"
}

private fun dictationRowDrop(dictator: Dictator, id: String, asking: MutableState<Pair<String, Long>?>) {
    // The confirmation state is cleared before the drop, so the dialog closes whether or not
    // dropping succeeds.
    dictationRowSetAsking(asking, null)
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

@Composable
private fun dropRecordingText(text: String?, ms: Long, canKeep: Boolean) =
    AppText(text ?: buildString {
        // Minutes appear only from 60_000 ms up, so a 30_000 ms recording reads just "Запись".
        append(if (ms >= 60_000) "Запись на ${recordingMinutes(ms)} мин" else "Запись")
        append(" пропадёт из этого чата.")
        if (canKeep) append(" Сначала её можно отправить или сохранить.")
    })

@Composable
private fun dictationNoticeLabel(action: SttAction, scope: RowScope) = AppText(action.label)

private fun dictationNoticeDrop(dictator: Dictator, id: String, confirm: MutableState<String?>) {
    // The confirmation is cleared first here too, for the same reason as the row drop.
    dictationNoticesSetConfirm(confirm, null)
    dictator.dropRecording(id)
}

private fun keptRecordingTell(dictator: Dictator, text: String) = dictator.tell(text)

private fun keptRecordingSend(dictator: Dictator, kept: KeptRecordings, sent: MutableState<Boolean>) {
    // The flag is set before sending, so the label reads "Отправлено" even while the send is still
    // in progress.
    markKeptSent(sent, true)
    dictator.sendRecordings(kept.own)
}

@Composable
private fun keptRecordingSendButtonContent(kept: KeptRecordings, sent: MutableState<Boolean>, scope: RowScope) {
    // No description, because the text beside the icon already names the action.
    Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    // One recording gives "Отправить"; three give "Отправить (3)".
    val label = if (keptRecordingSent(sent)) "Отправлено" else keptCountedLabel("Отправить", kept.own.size)
    AppText(label)
}
