package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.people.PeopleRecorder
import kotlinx.coroutines.CoroutineScope

// Recording panel: phrases to read, input level, elapsed time with cancel and done
// buttons, and a hint until enough audio has been recorded.
@Composable
private fun ColumnScope.RecordingControls(recording: Recording?, level: MutableFloatState, elapsed: MutableLongState, recorder: PeopleRecorder, machine: String, scope: CoroutineScope, client: HappierClient, voice: MyVoiceState, recordingState: MutableState<Recording?>, errorState: MutableState<String?>, checkedState: MutableState<Boolean>, busyState: MutableState<Boolean>) {
    // Check mode shows no phrases to read, and the hint below is skipped too.
    if (recording != Recording.Check) {
        MachineVoices.PHRASES.forEachIndexed { i, p ->
            Text(
                "${i + 1}. $p",
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
    // The level is clamped to 0..1 before drawing, so out-of-range readings fill the bar to the
    // edge.
    LimitBar(
        level.floatValue.coerceIn(0f, 1f),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
    )
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Formats milliseconds as m:ss. For example, 75000 ms shows "1:15". Minutes are not
        // capped, so 3725000 ms shows "62:05".
        Text(
            "${elapsed.longValue / 60000}:${(elapsed.longValue / 1000 % 60).toString().padStart(2, '0')}",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        PillButton(
            "Отмена",
            remember(recorder) {
                {
                    // Cancels the recorder, then clears the recording state.
                    recorder.cancel()
                    recordingState.value = null
                }
            },
            kind = ButtonKind.Secondary,
            size = ButtonSize.Small
        )
        // In Check mode Done is always enabled; otherwise it unlocks after 15000 ms of recording.
        // The lambda is re-keyed on recording because it passes that value to confirmRecording.
        PillButton(
            "Готово",
            remember(recorder, machine, scope, client, voice, recording) {
                {
                    confirmRecording(recording, recorder, machine, recordingState, errorState, client, voice, checkedState, scope, busyState)
                }
            },
            size = ButtonSize.Small,
            enabled = recording == Recording.Check || elapsed.longValue >= 15000L
        )
    }
    if (recording != Recording.Check) {
        // Uses the same 15000 ms threshold as the Done button, so the hint disappears when Done
        // becomes enabled.
        if (elapsed.longValue < 15000L) {
            Hint(
                "Читайте спокойно, как обычно говорите — нужно около 20 секунд",
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
            )
        }
    }
}
