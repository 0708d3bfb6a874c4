package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.voiceList(
    status: MachineTts.Status,
    platform: ChatPlatform,
    scope: CoroutineScope,
    controller: ChatController,
    selected: MutableState<String?>,
    speaking: Speaker.State,
    removingVoice: MutableState<MachineTts.Voice?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    reload: MutableIntState
) {
    // Dividers go only between voice rows, not before the first.
    status.voices.forEachIndexed { i, v ->
        if (i > 0) RowDivider()
        // The local selection is updated before the controller call, so the checkmark moves at
        // once.
        ChoiceRow(
            title = v.name,
            subtitle = v.subtitle,
            selected = selectedVoiceId(selected) == v.id,
            onClick = {
                setSelectedVoiceId(selected, v.id)
                controller.setTtsVoice(v.id)
            },
            actions = {
                // A voice preview is spoken under the key "preview:<voice id>".
                val busyState = speaking as? Speaker.State.Busy
                val playing = busyState?.key == "preview:${v.id}"
                IconButton(
                    icon = { previewIcon(playing, v) },
                    onClick = { if (playing) controller.stopSpeaking() else controller.previewVoice(v.id) }
                )
                if (!v.builtin) {
                    // Only non-builtin voices get a remove button.
                    IconButton(icon = { removeIcon(v) }, onClick = { removeVoice(v, removingVoice) })
                }
            }
        )
    }
    // This divider separates the voice list from the upload action.
    RowDivider()
    ActionRow(
        title = "Добавить голос из файла…",
        icon = Icons.Outlined.UploadFile,
        enabled = !isBusy(busy),
        onClick = {
            platform.pickVoiceFile { name, bytes ->
                setBusy(busy, true); setError(error, null)
                // Busy is set and the error cleared before launching, so the upload action is
                // disabled at once and an old error does not linger.
                scope.launch {
                    uploadVoiceFile(controller, name, bytes, selected, error, busy, reload)
                }
            }
        }
    )
}

@Composable
private fun ColumnScope.cardPicker(
    c: MachineTts.Cards,
    scope: CoroutineScope,
    controller: ChatController,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<MachineTts.Status?>,
    cards: MutableState<MachineTts.Cards?>,
    reload: MutableIntState
) {
    // Each card uses its description as both id and label, so cards with the same description
    // can't be told apart. Picking the current choice returns early without a save.
    PickerRow(
        label = "Видеокарта",
        options = listOf(
            Option("auto", "Автоматически", "дискретная, если есть"),
        ) + c.list.map { card ->
            Option(card.description, card.description, card.subtitle)
        },
        // Falls back to "auto" when the saved choice is not among the listed cards.
        selected = if (c.list.any { it.description == c.choice }) c.choice else "auto",
        onSelected = { picked ->
            if (picked == c.choice) return@PickerRow
            setBusy(busy, true); setError(error, null)
            scope.launch {
                saveCardChoice(controller, picked, c, status, cards, error, busy, reload)
            }
        }
    )
}
