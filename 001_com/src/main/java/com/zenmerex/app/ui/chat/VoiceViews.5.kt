package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider

// ── ◆ Строки настроек ─────────────────────────────────────────────────────

@Composable
private fun ColumnScope.seedGroupRows(
    seed: MutableState<Int?>,
    number: MutableState<String>,
    onChange: (Int?) -> Unit,
) {
    // Option values match seed != null: false is random, true is constant.
    val options = listOf(
        Option(false, "Случайное", "каждая фраза немного по-своему"),
        Option(true, "Постоянное", "одинаково, по номеру варианта"),
    )
    // Switching to constant reuses the typed number if seedOf accepts it, otherwise 1; switching
    // to random clears the seed.
    PickerRow(
        title = "Звучание",
        options = options,
        selected = seed.value != null,
        onSelect = {
            val next = if (it) MachineTts.seedOf(number.value) ?: 1 else null
            seed.value = next
            onChange(seed.value)
        },
    )
    // The number is kept while hidden, so switching back restores it.
    if (seed.value != null) {
        // Typed text keeps digits only, so "12a3" becomes "123". When seedOf returns null, the
        // previous seed stays and onChange is not called.
        AppTextField(
            value = number.value,
            onValueChange = { typed ->
                // Только цифры, не больше девяти.
                number.value = typed.filter { it.isDigit() }.take(9)
                MachineTts.seedOf(number.value)?.let { seed.value = it; onChange(it) }
            },
            placeholder = { Text("1–999999999") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun ColumnScope.listenGroupRows(
    speaking: Boolean,
    model: MachineModels.Model,
    controller: ChatController,
    selectedVoice: String,
    phrase: MutableState<String>,
) {
    AppTextField(
        value = phrase.value,
        onValueChange = { phrase.value = it.take(PHRASE_LIMIT) },
        placeholder = { Text("Текст пробы") },
        maxLines = 4,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    )
    RowDivider()
    // The row stays enabled while speaking, so playback can be stopped even when the model is not
    // Ready.
    ActionRow(
        title = if (speaking) "Остановить" else "Прослушать «${model.name}»",
        icon = if (speaking) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
        enabled = model.state == MachineModels.State.Ready || speaking,
        onClick = {
            if (speaking) controller.stopSpeaking()
            else controller.previewVoice(selectedVoice, phrase.value)
        },
    )
}

// ── ◆ Карточки ────────────────────────────────────────────────────────────

/** Сообщает о выборе, только если выбрана другая карточка. */
private fun cardRowPicked(c: MachineTts.Cards, onPick: (String) -> Unit, picked: String) {
    // Picking the current card again does not call onPick.
    if (picked == c.choice) return
    onPick(picked)
}

/**
 * Longer or pasted preview text is cut to this many characters.
 */
private const val PHRASE_LIMIT = 400
