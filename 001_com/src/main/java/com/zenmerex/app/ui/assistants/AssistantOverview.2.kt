package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.BentoRow

/** Карточки-плитки страницы ассистента. */
@Composable
fun AssistantBento(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    state: AssistantSettingsState,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    onCharacter: () -> Unit = { onPage(AssistantPage.Main) },
) {
    val machines by client.machines.collectAsState()
    // An unknown machine counts as offline.
    val online = machines[a.session.machineId]?.active ?: false
    val version by prefs.version.collectAsState()

    // Перечитывается при смене сессии или версии настроек
    val speaks = remember(a.session.id, version) { prefs.autoSpeak(a.session.id) }
    val file = state.characterFile
    val character = state.character

    // Order matters: offline wins over everything, a null file means not loaded yet, and any
    // non-blank character text is shown even if the file result is a failure.
    val about = when {
        !online -> "Компьютер не в сети"
        file == null -> "…"
        !character.isNullOrBlank() -> "«${firstWords(character)}»"
        file.isFailure -> "Не прочиталось"
        else -> "Не написан"
    }
    val memory = assistantMemorySummary(client, a, state.memory)

    BentoRow {
        assistantBentoCharacterRow(onCharacter, onPage, character = character, about = about, speaks = speaks, scope = this)
    }

    BentoRow {
        assistantBentoAvatarRow(state, memory, onPage, onAvatar, a, this)
    }
}

/** Первые слова характера для сводки. Берём первую непустую строку.
 *  Длинное начало обрываем на границе слова, не посреди.
 */
fun firstWords(character: String): String {
    // Markdown markers are stripped first; all-blank input returns "".
    val paragraph = character.trim().lineSequence()
        .map { it.trim().trimStart('#', '>', '-', '*', ' ') }
        .firstOrNull { it.isNotEmpty() }
        ?: return ""
    // Первое предложение: до пробела после «.», «!» или «?»
    val firstSentence = paragraph.split(Regex("(?<=[.!?])\\s")).first().trimEnd('.')
    if (firstSentence.length <= 70) return firstSentence
    // A 100-char sentence keeps its first 68 chars, cut back to the last space, plus "…". With no
    // space in those 68 chars, all 68 are kept.
    return firstSentence.take(68).substringBeforeLast(' ') + "…"
}

/** Волна голоса во всю ширину, высотой 28dp. */
@Composable
private fun VoiceWave(color: Color) {
    Canvas(
        modifier = Modifier.fillMaxWidth().height(28.dp).semantics {
            contentDescription = "Ассистент говорит"
        },
    ) {
        voiceWaveCanvas(color, this)
    }
}
