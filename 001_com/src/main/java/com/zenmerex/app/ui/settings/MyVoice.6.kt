package com.zenmerex.app.ui.settings

import android.content.ContextWrapper
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.people.PeopleRecorder

/** «Мой голос»: запись образца голоса и сведения о нём. */
@Composable
fun MyVoiceBody() {
    val base = LocalContext.current
    // Walks the ContextWrapper chain to the nearest Activity, so the recorder gets an Activity
    // even when the composition's context is a wrapper. If no Activity is found, the original
    // context is used. Recomputed only when the context changes.
    val host = remember(base) {
        var b = base
        while (b is ContextWrapper) {
            if (b is android.app.Activity) return@remember b
            b = b.baseContext
        }
        base
    }
    // No key, so the recorder is created once and keeps the host from the first composition.
    val recorder = remember { PeopleRecorder(host) }
    val voicesData = remember { mutableStateOf<MachineVoices?>(null) }
    val machines by MachineVoices.machines.collectAsState()
    val busy by remember { mutableStateOf<String?>(null) }
    var checked by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var recording by remember { mutableStateOf(Recording.Idle) }

    // Clears the previous error and check result before a new recording, so stale results never
    // show next to it.
    fun begin(r: Recording) {
        error = null
        checked = ""
        recording = r
        recorder.start()
    }

    Group {
        Text(
            "Прочитайте вслух шесть коротких предложений — это займёт около 20 секунд. Лучше записывать на том устройстве, с которого вы разговариваете с ассистентом.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 14.dp)
        ) {
            // While busy is non-null, its text replaces the label and the button is disabled.
            PillButton(
                busy ?: "Записать голос",
                { begin(Recording.Sample) },
                icon = Icons.Outlined.Mic,
                enabled = busy == null
            )
        }
    }

    val voices = voicesData.value
    val s = voices?.sample
    // A non-null sample implies voices is non-null, so the fields below are read without further
    // null checks.
    if (s != null) {
        val account = voices.account
        Group {
            InfoRow("Записан", MessageTime.dayLabel(s.at))
            InfoRow("Речи в образце", "${s.seconds} с")
            // Имена неотозванных компьютеров, на которых есть образец.
            account?.on
                ?.mapNotNull { id -> machines[id]?.takeIf { !it.revoked }?.host }
                ?.sorted()
                ?.takeIf { it.isNotEmpty() }
                ?.let { names ->
                    InfoRow(
                        if (names.size == 1) "Есть на компьютере" else "Есть на компьютерах",
                        names.joinToString(", ")
                    )
                }
            // The row is hidden when nothing was added. The three ruPlural forms are for one, few
            // and many, e.g. 1 фраза, 3 фразы, 5 фраз.
            if (s.added > 0) {
                InfoRow(
                    "Добавлено из разговора",
                    "${s.added} ${ruPlural(s.added, "фраза", "фразы", "фраз")}"
                )
            }
        }
    }
}
