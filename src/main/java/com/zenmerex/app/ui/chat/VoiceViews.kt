/*
 * Renders the voice settings and their pieces. VoiceContent loads the voice machine's status from
 * the controller into remembered state, then draws notices, model settings, own voices, the seed
 * and video card choices from it. Each change runs in a coroutine: it sets busy, clears error and
 * calls the controller. On success it bumps reload, which reruns the load effect; on failure it
 * shows the error notice. A route change from the controller bumps reload too, and a Preparing
 * state is polled every two seconds. SeedGroup and NumberRow turn digit-only text into a seed, and
 * VoiceSheetBody wraps VoiceContent in a titled scrolling column.
 */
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
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material3.Text
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.NavRow
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.RowDivider
import androidx.compose.material.icons.outlined.UploadFile
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.IconButton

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
    // Button handlers launch the suspending controller calls in this scope, which is cancelled
    // when VoiceContent leaves the composition.
    val scope = rememberCoroutineScope()
    // The note from controller.voiceStatus() about the voice route.
    var routeNote by remember { mutableStateOf<String?>(null) }
    // Whether controller.voiceStatus() has answered at least once.
    var checked by remember { mutableStateOf(false) }
    // Name of the machine that serves the voice, taken from the last voiceStatus() answer; when it
    // is null, the notices use a generic word instead.
    var machine by remember { mutableStateOf<String?>(null) }
    // Null before the first answer, when no machine answers, and again after a successful change()
    // until the reload answers.
    var status by remember { mutableStateOf<MachineTts.Status?>(null) }
    // Id of the voice in use, read once from controller.ttsVoice() and falling back to "default";
    // it is set back to "default" when the active voice is removed.
    var selected by remember { mutableStateOf(controller.ttsVoice() ?: "default") }
    // True while one action runs; it disables the TextButtons so a second action cannot start
    // before the first ends, and it shows a spinner.
    var busy by remember { mutableStateOf(false) }
    // Message of the last failed action; each action clears it when it starts.
    var error by remember { mutableStateOf<String?>(null) }
    // Serves only as the key of the load effect below: each increment cancels a running load and
    // starts a new one.
    var reload by remember { mutableIntStateOf(0) }
    // The machine's video cards; fetched whenever the voice is not being prepared.
    var cards by remember { mutableStateOf<MachineTts.Cards?>(null) }
    // What the speaker is doing right now; null when the controller has no speaker state.
    val playing = controller.speakerState?.collectAsState()?.value

    // A change of the voice route loads the status again.
    LaunchedEffect(controller) { controller.voiceRouteChanges.collect { reload++ } }
    // Keyed on reload, so this block restarts from the top on every increment, whether from the
    // route flow, recheck, a change or the poll below.
    LaunchedEffect(reload) {
        val r = controller.voiceStatus()
        machine = r.machine; status = r.status; routeNote = r.note; checked = true
        // A failing card request leaves cards null instead of ending the effect; while preparing,
        // cards keep their previous value.
        if (r.status?.state != MachineTts.State.Preparing) cards = runCatching { controller.voiceCards() }.getOrNull()
        // While the voice is being prepared, check again after two seconds.
        if (r.status?.state == MachineTts.State.Preparing) {
            // If reload changes from elsewhere during this wait, the wait is cancelled with the
            // old effect, so only one poll loop is ever running.
            delay(2000)
            reload++
        }
    }

    // The route note shows in every part, above the rest, and it suppresses the notice that asks
    // the user to pick a machine.
    routeNote?.let { Notice(it) }

    // Local copy so smart casts work on the delegated state. For again, downloadCancelled is
    // checked first, so a cancelled download offers "download again" whatever the state; a Ready
    // status with no cancelled download gives null and so no button.
    val st = status
    // The label of the action that may get a voice that is not ready working again.
    val again = if (st == null) null
        else if (st.downloadCancelled) "Скачать снова"
        else if (st.state == MachineTts.State.NoGpu || st.state == MachineTts.State.Failed) "Проверить снова"
        else if (st.state == MachineTts.State.Off) "Включить голос" else null
    // Fetches the status once to update it at once, then bumps reload so the full load also
    // refreshes the machine, the note and the cards.
    val recheck = { scope.launch {
        busy = true; error = null
        runCatching { controller.voiceStatus() }.onSuccess { v ->
            status = v.status; reload++
        }.onFailure { error = it.message }
        // Runs after both outcomes, because runCatching keeps a failure from leaving the coroutine
        // early.
        busy = false
    } }

    // The compact form: a status notice, a group with the caller's rows, the model button, the
    // action button and the card buttons, then it stops.
    if (part == VoicePart.Main) {
        val s = st
        if (s != null && s.state != MachineTts.State.Ready)
            // Any status that is not Ready gets the machine's own message; for example, Preparing
            // shows it while the effect keeps polling.
            Notice(MachineTts.message(s, machine ?: "компьютер"))
        else if (s == null && checked && routeNote == null)
            // Shown only after the first answer and only when no route note explains it, so it
            // does not flash while loading.
            Notice("Выберите компьютер для голоса в настройках «Голос и речь».")
        Group {
            rowsBefore()
            // Shows the current model id, or the placeholder label while no status is known.
            TextButton(onClick = onModel) { AppText(s?.model ?: "Модель голоса") }
            again?.let { action -> TextButton(onClick = { recheck() }, enabled = !busy) { AppText(action) } }
            rowsBetween()
            // The card buttons are hidden while the cards are not loaded or the list is empty.
            cards?.takeIf { it.list.isNotEmpty() }?.let { c ->
                c.list.forEach { card ->
                    TextButton(
                        onClick = {
                            scope.launch {
                                busy = true; error = null
                                // After a card is set, reload fetches the status and cards again,
                                // so the highlight follows the new inUse value.
                                runCatching { controller.setVoiceCard(card) }
                                    .onSuccess { reload++ }
                                    .onFailure { error = it.message }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) {
                        // Cards are matched to inUse by description, so the highlight depends on
                        // descriptions being distinct.
                        AppText(
                            card.description,
                            color = if (card.description == c.inUse) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        if (busy) CircularProgressIndicator(Modifier.size(20.dp))
        error?.let { Notice(it, error = true) }
        // Skips the full layout below, so the Main part never shows voices, the seed or the
        // separate card group.
        return
    }

    // Asked, and no machine answers for the voice.
    if (st == null && checked) {
        // When a route note exists, it already stands above as the only explanation.
        if (routeNote == null) Notice("Выберите компьютер для голоса в настройках «Голос и речь».")
    }
    else if (st == null) CircularProgressIndicator(Modifier.size(24.dp))
    else if (st.state != MachineTts.State.Ready) {
        // A status that is not Ready replaces the whole settings body with its message and, where
        // one applies, the action button.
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
                // Callers use getOrThrow, so a failed Result becomes an exception and reaches
                // onFailure; on success the status is cleared before the reload, so old model data
                // is not drawn as current.
                runCatching { action() }
                    .onSuccess { status = null; reload++ }
                    .onFailure { error = it.message }
                busy = false
            }
        }
        // The All and Model parts show the model list with select, parameter, reset and remove
        // actions; the trailing slot labels the active model with the selected voice's name.
        if (part == VoicePart.All || part == VoicePart.Model) {
            ModelSettings(
                "Модель голоса", st.models, st.model, st.speaking, !busy,
                { id -> change { controller.selectVoiceModel(id).getOrThrow() } },
                { id, values -> change { controller.setVoiceModelParams(id, values).getOrThrow() } },
                { id -> change { controller.setVoiceModelParams(id, null, reset = true).getOrThrow() } },
                { id -> change { controller.removeVoiceModel(id).getOrThrow() } },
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
                // When the selected id is not among the machine's voices (for example "default"),
                // the raw id is shown.
                AppText(st.voices.firstOrNull { it.id == selected }?.name ?: selected)
            }
        }
        // The voice waiting for the user to confirm its removal.
        var removingVoice by remember { mutableStateOf<MachineTts.Voice?>(null) }
        // While a removal waits for confirmation, this group replaces the voice list below.
        removingVoice?.let { v ->
            ConfirmRemoveGroup(
                "Удалить голос «${v.name}»",
                {
                    // Cleared first, so the confirmation closes before the removal request runs.
                    removingVoice = null
                    scope.launch {
                        busy = true; error = null
                        runCatching { controller.removeVoice(v.id) }
                            .onSuccess {
                                // Only the local selection goes back to "default" here; the
                                // controller's stored choice is not set in this step.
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
            // One row per voice on the machine: its name, a use/active toggle and a delete icon.
            st.voices.forEach { v ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppText(v.name, Modifier.weight(1f))
                    // A tap stores the choice through setTtsVoice and marks it locally, with no
                    // reload and no busy check.
                    AppText(
                        if (selected == v.id) "активен" else "использовать",
                        Modifier.clickable { controller.setTtsVoice(v.id); selected = v.id },
                        color = if (selected == v.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.width(12.dp))
                    // The icon only opens the confirmation; nothing is removed until the user
                    // confirms.
                    Icon(
                        Icons.Outlined.Delete, "Удалить голос",
                        modifier = Modifier.size(20.dp).clickable { removingVoice = v },
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        if (part == VoicePart.All || part == VoicePart.Model) {
            // Read on each composition, but SeedGroup keeps only the first value it receives.
            val seed = controller.ttsSeed()
            SeedGroup(seed, controller::setTtsSeed)
        }
    }

    // The video card the voice runs on, with where it runs now or was last checked.
    if (part == VoicePart.All) cards?.takeIf { it.list.isNotEmpty() }?.let { c ->
        val where = (MachineTts.runsOn(status) ?: c.inUse)?.let {
            if (status?.state == MachineTts.State.Ready) "\nСейчас голос работает на «$it»."
            else "\nПоследняя проверка — на «$it»."
        } ?: ""
        // where is an empty string when neither source names a card, which leaves only the first
        // sentence.
        Group(description = "После выбора компьютер заново проверит голос на этой видеокарте.$where") {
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
                        card.description,
                        color = if (card.description == c.inUse) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // The spinner and the error show after every full layout, whichever branch ran above.
    if (busy) CircularProgressIndicator(Modifier.size(20.dp))
    error?.let { Notice(it, error = true) }
}

/**
 * An explicit seed makes one phrase always sound the same way.
 * Null = the usual natural variation.
 */
@Composable
fun SeedGroup(initial: Int?, onChange: (Int?) -> Unit) {
    // remember has no key, so later changes to initial are ignored while this group stays in the
    // composition.
    var seed by remember { mutableStateOf(initial) }
    // A null seed shows "1" in the field, so the field never starts empty.
    var number by remember { mutableStateOf((seed ?: 1).toString()) }

    Group(
        subtitle = if (seed == null) "Каждая фраза звучит немного по-своему."
        else "Одна и та же фраза звучит одинаково. Если ответ звучит странно, попробуйте другой номер или «Случайное».",
    ) {
        // Text that does not parse leaves the seed unchanged and is not reported. For example, an
        // empty field or a number beyond the Int range is ignored, while "42" sets seed 42 and
        // calls onChange(42).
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

/**
 * Offers "auto" followed by one option per card, keyed by description.
 */
@Composable
private fun CardRow(c: MachineTts.Cards, onPick: (String) -> Unit) {
    val options = listOf(Option("auto", "Автоматически", "дискретная, если есть")) +
        c.list.map { Option(it.description, it.description, it.subtitle) }
    // A choice that matches no card shows as "auto"; picking "auto" is reported as an empty
    // string, while any other pick passes the card's description.
    PickerRow(
        "Видеокарта",
        options,
        if (c.list.any { it.description == c.choice }) c.choice else "auto",
        icon = Icons.Outlined.Memory,
        hue = Hue.Grey,
        onPick = { picked -> onPick(if (picked == "auto") "" else picked) },
    )
}

/**
 * Titles the sheet and puts VoiceContent, in its default All part, into a scrolling column.
 */
@Composable
private fun ColumnScope.VoiceSheetBody(controller: ChatController, platform: ChatPlatform) {
    AppText("Голос ответов", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
    // weight(1f, false) lets the column take at most the remaining height without being forced to
    // fill it, so the scroll starts only when the content is taller.
    Column(
        Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        VoiceContent(controller = controller, platform = platform)
    }
}

/** A row with its [title] and [subtitle], a field for a whole number and [trailing] after it. */
@Composable
private fun NumberRow(
    title: String,
    subtitle: String,
    value: String,
    onValue: (String) -> Unit,
    trailing: @Composable () -> Unit,
) {
    // The title and subtitle take the free width, the field gets a fixed 96 dp and trailing sits
    // at the end.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            AppText(title, style = MaterialTheme.typography.bodyLarge)
            AppText(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Non-digits are removed before onValue, so "-12a3" arrives as "123" and a negative number
        // cannot be typed.
        AppTextField(
            value = value,
            onValueChange = { v -> onValue(v.filter { it.isDigit() }) },
            modifier = Modifier.width(96.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // SeedGroup puts its "random" button in this slot.
        trailing()
    }
}
