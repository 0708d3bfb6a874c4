package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow

/** Self-serve voice enrollment — the “Мой голос” settings row + its sheet. */

private const val MIN_SAMPLE_MS = 15000L

/** Settings row showing whether the user's voice is recorded; opens the sheet on tap. */
@Composable
fun MyVoiceRow(client: HappierClient, prefs: AppPrefs) {
    // Plain remember rather than rememberSaveable, so an open sheet closes again after the
    // activity is recreated.
    var open by remember { mutableStateOf(false) }
    val voice = rememberMyVoice(client, open)
    // While voice.status is still null, the row gets no status text at all instead of showing "Не
    // записан".
    NavRow(
        "Мой голос",
        "Ассистент слушает только вас",
        Icons.Outlined.RecordVoiceOver,
        voice.status?.let {
            // Recorded if either the machine status or the account holds a sample.
            if (it.sample == null && voice.account?.sample == null) "Не записан" else "Записан"
        },
        Hue.Green,
    ) { open = true }
    // The sheet is composed only while open is true; its dismiss callback clears the flag.
    if (open) {
        MyVoiceSheet(client, prefs, voice) { open = false }
    }
}
