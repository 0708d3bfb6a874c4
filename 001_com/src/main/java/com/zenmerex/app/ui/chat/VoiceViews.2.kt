package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow

/**
 * An explicit seed makes one phrase always sound the same way.
 * Null = the usual natural variation.
 */
@Composable
fun SeedGroup(initial: Int?, onChange: (Int?) -> Unit) {
    // Keyed on nothing, so a later change to initial is ignored while this stays composed.
    var seed by remember { mutableStateOf(initial) }
    // Raw field text is kept apart from the seed so partial input survives; with no seed it starts
    // at "1".
    var number by remember { mutableStateOf((seed ?: 1).toString()) }

    Group(
        subtitle = if (seed == null) "Каждая фраза звучит немного по-своему."
        else "Одна и та же фраза звучит одинаково. Если ответ звучит странно, попробуйте другой номер или «Случайное».",
    ) {
        NumberRow(
            title = "Сид",
            subtitle = "Сохраняется на аккаунте и передаётся серверу с каждой репликой",
            value = number,
            onValue = { number = it; it.toIntOrNull()?.let { n -> seed = n; onChange(n) } },
            trailing = {
                TextButton(onClick = { seed = null; number = "1"; onChange(null) }) { Text("Случайное") }
            },
        )
    }
}

@Composable
private fun ListenGroup(
    controller: ChatController,
    voiceId: String,
    model: MachineModels.Model,
    models: List<MachineModels.Model>,
) {
    var phrase by remember {
        mutableStateOf("В старом замке на горе висел тяжёлый замок. Hello, this is a short English sentence.")
    }
    val speakerState = controller.speakerState
    val speaking = speakerState?.collectAsState()?.value
    val speakerMetrics = controller.speakerMetrics
    val measured = speakerMetrics?.collectAsState()?.value
    // Playback state and metrics belong to this voice only when they carry its preview key.
    val key = "preview:$voiceId"
    // Busy for another voice's preview leaves this button on "Прослушать".
    val playing = (speaking as? Speaker.State.Busy)?.key == key
    val line = measured?.takeIf { it.first == key }?.second?.let { m ->
        MachineModels.metricsLine(models.firstOrNull { it.id == m.model }?.name ?: m.model, m.firstMs, m.rtf)
    }

    Group(subtitle = line) {
        if (!model.ready) {
            AssistRow(
                body = "На сервере не прошла проверка готовности этой модели. Выберите другую (см. блок «Модель») — проверка запускается заново.",
                hue = Hue.Orange,
            )
        }
        TextFieldRow(
            title = "Тестовая фраза",
            subtitle = "Русский и English попеременно — так своё окружение слушают лучше всего.",
            value = phrase,
            onValue = { phrase = it },
            maxLines = 4,
        )
        TextButton(
            enabled = model.ready && phrase.isNotBlank(),
            onClick = {
                if (playing) controller.stopSpeaking()
                else controller.speakPreview(voiceId, phrase)
            },
        ) { Text(if (playing) "Стоп" else "Прослушать") }
    }
}

@Composable
private fun CardRow(c: MachineTts.Cards, onPick: (String) -> Unit) {
    val options = listOf(Option("auto", "Автоматически", "дискретная, если есть")) +
        c.list.map { Option(it.description, it.description, it.subtitle) }
    PickerRow(
        "Видеокарта",
        options,
        if (c.list.any { it.description == c.choice }) c.choice else "auto",
        icon = Icons.Outlined.Memory,
        hue = Hue.Grey,
        onPick = { picked -> onPick(if (picked == "auto") "" else picked) },
    )
}
