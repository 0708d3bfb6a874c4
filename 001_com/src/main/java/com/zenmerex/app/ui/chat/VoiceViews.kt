package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ConfirmRemoveGroup
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Voice settings: the voice machine's status, its model, the own voices and the seed.
 * [part] picks which of them this call renders; [VoicePart.Main] renders a short group and returns.
 */
@Composable
fun VoiceContent(
    controller: ChatController, platform: ChatPlatform,
    part: VoicePart = VoicePart.All,
    onModel: () -> Unit = {},
    onVoices: () -> Unit = {},
    rowsBefore: @Composable () -> Unit = {},
    rowsBetween: @Composable () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // The note from controller.voiceStatus() about the voice route.
    var routeNote by remember { mutableStateOf<String?>(null) }
    // Whether controller.voiceStatus() has answered at least once.
    var checked by remember { mutableStateOf(false) }
    var machine by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<MachineTts.Status?>(null) }
    // "default" is used when the controller has no voice, and again after the selected voice is
    // removed.
    var selected by remember { mutableStateOf(controller.ttsVoice() ?: "default") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only a counter: its value means nothing, and each increment keys the status effect below.
    var reload by remember { mutableIntStateOf(0) }
    // The machine's video cards; fetched whenever the voice is not being prepared.
    var cards by remember { mutableStateOf<MachineTts.Cards?>(null) }
    // What the speaker is doing right now; null when the controller has no speaker state.
    val playing = controller.speakerState?.collectAsState()?.value

    // A change of the voice route loads the status again.
    LaunchedEffect(controller) { controller.voiceRouteChanges.collect { reload++ } }
    // Every change of reload cancels the running block and starts it again, so any reload++ also
    // drops a pending two-second wait and checks at once.
    LaunchedEffect(reload) {
        val r = controller.voiceStatus()
        machine = r.machine; status = r.status; routeNote = r.note; checked = true
        // Cards are only asked for when the voice is not being prepared; a failed request sets
        // cards to null, which hides both card groups.
        if (r.status?.state != MachineTts.State.Preparing) cards = runCatching { controller.voiceCards() }.getOrNull()
        // While the voice is being prepared, check again after two seconds.
        if (r.status?.state == MachineTts.State.Preparing) {
            delay(2000)
            // Bumping the key restarts this effect, which makes the poll repeat until the state
            // leaves Preparing.
            reload++
        }
    }

    routeNote?.let { Notice(it) }

    // A local copy, because a delegated state var cannot be smart-cast. In again, a cancelled
    // download wins over the state; Ready and Preparing get no action button.
    val st = status
    // The label of the action that may get a voice that is not ready working again.
    val again = if (st == null) null
        else if (st.downloadCancelled) "Скачать снова"
        else if (st.state == MachineTts.State.NoGpu || st.state == MachineTts.State.Failed) "Проверить снова"
        else if (st.state == MachineTts.State.Off) "Включить голос" else null
    // Shows the fresh status at once, then reload++ makes the effect load it again, along with the
    // route note and the cards.
    val recheck = { scope.launch {
        busy = true; error = null
        runCatching { controller.voiceStatus() }.onSuccess { v ->
            status = v.status; reload++
        }.onFailure { error = it.message }
        busy = false
    } }

    // The short group keeps its own progress and error lines, because the return skips the ones at
    // the end.
    if (part == VoicePart.Main) {
        val s = st
        if (s != null && s.state != MachineTts.State.Ready)
            Notice(MachineTts.message(s, machine ?: "компьютер"))
        else if (s == null && checked && routeNote == null)
            Notice("Выберите компьютер для голоса в настройках «Голос и речь».")
        Group {
            rowsBefore()
            TextButton(onClick = onModel) { AppText(s?.model ?: "Модель голоса") }
            again?.let { action -> TextButton(onClick = { recheck() }, enabled = !busy) { AppText(action) } }
            rowsBetween()
            // An empty card list shows no card buttons.
            cards?.takeIf { it.list.isNotEmpty() }?.let { c ->
                c.list.forEach { card ->
                    TextButton(
                        onClick = {
                            scope.launch {
                                busy = true; error = null
                                runCatching { controller.setVoiceCard(card) }
                                    .onSuccess { reload++ }
                                    .onFailure { error = it.message }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) {
                        AppText(
                            card,
                            color = if (card == c.inUse) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        if (busy) CircularProgressIndicator(Modifier.size(20.dp))
        error?.let { Notice(it, error = true) }
        return
    }

    // Asked, and no machine answers for the voice.
    if (st == null && checked) {
        if (routeNote == null) Notice("Выберите компьютер для голоса в настройках «Голос и речь».")
    }
    else if (st == null) CircularProgressIndicator(Modifier.size(24.dp))
    else if (st.state != MachineTts.State.Ready) {
        Notice(MachineTts.message(st, machine ?: "компьютер"))
        if (again != null) Group { TextButton(onClick = { recheck() }, enabled = !busy) { AppText(again) } }
    }
    else {
        // Which machine the voice uses and where it runs.
        if (part == VoicePart.All) AppText(
            "Голос: ${listOfNotNull(machine, MachineTts.runsOn(st)).joinToString(" · ")}",
            Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Runs one change on the machine and loads the status again; a failure ends in the error note.
        val change: (suspend () -> Unit) -> Unit = { action ->
            scope.launch {
                busy = true; error = null
                runCatching { action() }
                    .onSuccess { status = null; reload++ }
                    .onFailure { error = it.message }
                busy = false
            }
        }
        if (part == VoicePart.All || part == VoicePart.Model) {
            ModelSettings(
                "Модель голоса", st.models, st.model, st.speaking, !busy,
                { id -> change { controller.selectVoiceModel(id) } },
                { id, options -> change { controller.installVoiceModel(id, options) } },
                { id -> change { controller.removeVoiceModel(id) } },
                { id -> change { controller.cancelVoiceModel(id) } },
            ) { model ->
                if (model.id == st.model) AppText(
                    st.voices.firstOrNull { it.id == selected }?.name ?: selected,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        if (part == VoicePart.Model) Group {
            TextButton(onClick = onVoices) {
                AppText(st.voices.firstOrNull { it.id == selected }?.name ?: selected)
            }
        }
        // The voice waiting for the user to confirm its removal.
        var removingVoice by remember { mutableStateOf<MachineTts.Voice?>(null) }
        removingVoice?.let { v ->
            ConfirmRemoveGroup(
                "Удалить голос «${v.name}»",
                {
                    // Cleared before the launch, so the confirmation closes and the voices group
                    // shows again while the removal runs.
                    removingVoice = null
                    scope.launch {
                        busy = true; error = null
                        runCatching { controller.removeVoice(v.id) }
                            .onSuccess {
                                // A removed voice cannot stay selected.
                                if (selected == v.id) selected = "default"
                                reload++
                            }
                            .onFailure { error = it.message }
                        busy = false
                    }
                },
                { removingVoice = null },
                "Голос удалится с компьютера «${machine.orEmpty()}». Вернуть его можно будет, только добавив запись снова.",
                "Удалить голос?",
            )
        }
        // Own voices live on one machine only.
        if (removingVoice == null && (part == VoicePart.All || part == VoicePart.Voices)) Group(
            description = "Свои голоса — только на «${machine.orEmpty()}»; нужно согласие человека, чей это голос.",
        ) {
            st.voices.forEach { v ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppText(v.name, Modifier.weight(1f))
                    AppText(
                        if (selected == v.id) "активен" else "использовать",
                        Modifier.clickable { controller.setTtsVoice(v.id); selected = v.id },
                        color = if (selected == v.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.width(12.dp))
                    Icon(
                        Icons.Outlined.Delete, "Удалить голос",
                        modifier = Modifier.size(20.dp).clickable { removingVoice = v },
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        if (part == VoicePart.All || part == VoicePart.Model) {
            val seed = controller.ttsSeed()
            // Shown with the model settings, both in the full view and in the model part.
            SeedGroup(seed, controller::setTtsSeed)
        }
    }

    // The video card the voice runs on, with where it runs now or was last checked.
    if (part == VoicePart.All) cards?.takeIf { it.list.isNotEmpty() }?.let { c ->
        val where = (MachineTts.runsOn(status) ?: c.inUse)?.let {
            // runsOn(status) wins over the card last in use; "now" is claimed only when the voice
            // is Ready. With neither known, where is empty.
            if (status?.state == MachineTts.State.Ready) "\nСейчас голос работает на «$it»."
            else "\nПоследняя проверка — на «$it»."
        } ?: ""
        Group(description = "После выбора компьютер заново проверит голос на этой видеокарте.$where") {
            c.list.forEach { card ->
                TextButton(
                    onClick = {
                        scope.launch {
                            busy = true; error = null
                            // Choosing a card makes the machine check the voice again, so the
                            // status and cards are reloaded on success.
                            runCatching { controller.setVoiceCard(card) }
                                .onSuccess { reload++ }
                                .onFailure { error = it.message }
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) {
                    // The card in use is drawn in the primary colour.
                    AppText(
                        card,
                        color = if (card == c.inUse) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // One indicator for every pending change; busy turns off when the change ends, whether it
    // succeeded or failed.
    if (busy) CircularProgressIndicator(Modifier.size(20.dp))
    error?.let { Notice(it, error = true) }
}
