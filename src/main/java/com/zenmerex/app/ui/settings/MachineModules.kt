/*
 * Shows and manages the optional modules on one remote machine. It covers memory search, speech
 * recognition and voice, inside the machine settings list and on a module's own page.
 * `rememberMachineModules` creates a `MachineModules` holder and polls the machine, writing
 * `status` and `stt` into it. The row and page composables read those fields and call `install`,
 * `cancel`, `remove` and `setKeep`. Each of those calls launches in the remembered scope and
 * replaces the matching field with the server's reply, so the next recomposition shows the new
 * state. Removal goes through a confirmation sheet first and leaves its result in `note`.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Spellcheck
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.voice.MachineStt
import com.zenmerex.app.core.voice.SttHints
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.ConfirmRemoveSheet
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.RowActionProgress
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextBlock

import kotlinx.coroutines.delay
import androidx.compose.runtime.Stable
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineModels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps a machine's modules and recognition status fresh: asked again every 2 s while something is busy,
 * every 30 s otherwise. A positive [refresh] makes the first request a fresh one.
 */
@Composable
fun rememberMachineModules(
    client: HappierClient,
    machineId: String,
    refresh: Int = 0,
    online: Boolean = true,
): MachineModules {
    // The holder's actions launch in this scope, so any request still running is cancelled when
    // the calling composable leaves composition.
    val scope = rememberCoroutineScope()
    // A new client or machine id gives a fresh holder whose `status` starts null, which shows the
    // "asking" line until the first reply.
    val modules = remember(client, machineId) { MachineModules(client, machineId, scope) }
    // `online` is only a restart key: when it flips, the loop starts over and asks at once instead
    // of waiting out the current delay. The same happens when `refresh` changes.
    LaunchedEffect(modules, refresh, online) {
        // Only the first request after a restart with a positive `refresh` is fresh. For example,
        // `refresh` = 1 gives fresh, then plain requests every round after that.
        var fresh = refresh > 0
        while (true) {
            modules.status = NodeModules.status(client, machineId, fresh)
            // A recognition status without `keepRecordings` is kept as null, which hides every
            // recognition-only row.
            modules.stt = MachineStt.status(client, machineId).takeIf { it.keepRecordings != null }
            fresh = false
            // `busy` is read after both fields are written, so the interval follows the reply just
            // received.
            delay(if (modules.busy) 2000L else 30000L)
        }
    }
    return modules
}

/**
 * A machine's modules as rows, with a status line in their place while they can't be listed.
 */
@Composable
fun MachineModuleRows(
    modules: MachineModules,
    machineName: String,
    platform: String?,
    divided: Boolean = true,
    /** Plain rows only: no page links and no recognition extras. */
    brief: Boolean = false,
    /** Opens a module's page. Null keeps the controls on the row itself. */
    onOpen: ((String) -> Unit)? = null,
) {
    // The module picked for removal. It is keyed on the holder, so switching machines drops a
    // pending sheet.
    var removing by remember(modules) { mutableStateOf<NodeModules.Module?>(null) }
    // A null status means no reply yet. The three status cases other than `Ok` each replace the
    // rows with one explanatory line.
    when (val s = modules.status) {
        null -> {
            if (divided) RowDivider()
            TextBlock("Узнаю у компьютера…")
        }
        is NodeModules.Status.OldNode -> {
            if (divided) RowDivider()
            TextBlock(
                "Распознавание речи и голос ставятся из ZenmeRex на компьютере, когда он обновлён. " +
                    "Обновите его кнопкой «Обновить» в настройках.",
            )
        }
        is NodeModules.Status.Offline -> {
            if (divided) RowDivider()
            TextBlock("Компьютер не на связи — программы покажутся, когда он включится")
        }
        is NodeModules.Status.Failed -> {
            if (divided) RowDivider()
            TextBlock("ZenmeRex на компьютере не ответил: " + s.error)
        }
        is NodeModules.Status.Ok -> s.modules.forEachIndexed { index, mod ->
            if (divided || index > 0) RowDivider()
            when {
                // When a page link is given, the row opens that page and only carries the update
                // control. Install, cancel and remove live on the page.
                onOpen != null && !brief -> ModuleNavRow(mod, platform, { modules.install(mod) }) {
                    onOpen(mod.id)
                }
                else -> {
                    ModuleRows(
                        mod,
                        { modules.install(mod) },
                        { modules.cancel(mod) },
                        { removing = mod },
                        platform,
                        brief,
                    )
                    // Only the "stt" module gets its model and keep-recordings rows inline, and
                    // only in the full, non-brief form.
                    if (mod.id == "stt" && !brief) SttModelRow(modules)
                    if (mod.id == "stt" && !brief) KeepRecordingsRow(modules, machineName, short = false)
                }
            }
        }
    }
    // The sheet is drawn outside the `when`, so it stays open while polling keeps replacing the
    // status.
    removing?.let { RemoveModuleSheet(modules, it, machineName) { removing = null } }
}

/**
 * Whether the machine keeps what it recognised; offered once its recognition is ready.
 */
@Composable
private fun KeepRecordingsRow(modules: MachineModules, machineName: String, short: Boolean) {
    // Nothing is drawn until recognition status is known and in the Ready state.
    val status = modules.stt ?: return
    if (status.state != MachineStt.State.Ready) return
    // The short form sits inside its own settings group on the module page, so only the long form
    // needs a divider.
    if (!short) RowDivider()
    val title = if (short) "Сохранять записи" else "Сохранять записи распознавания"
    // Four texts: short and on, short and off, long and on, long and off. Only the long "on" text
    // names the folder, with a fixed description used when the server gives no `recordingsDir`.
    val help = when {
        short && status.keepRecordings == true -> "7 дней на «$machineName»"
        short -> "Звук и текст — 7 дней, чтобы сравнивать модели"
        status.keepRecordings == true ->
            "Звук, текст и модель хранятся 7 дней на «$machineName»: " +
                (status.recordingsDir ?: "папка stt-recordings в данных ZenmeRex")
        else -> "Звук и текст того, что распознал этот компьютер, хранятся на нём 7 дней и нужны, " +
            "чтобы сравнивать модели. Никуда не отправляются."
    }
    // The switch shows the last known server value. Toggling it calls `setKeep`, and the switch
    // moves only when the reply replaces `stt`.
    SwitchRow(
        title,
        help,
        status.keepRecordings == true,
        Icons.Outlined.Save,
        hue = Hue.Grey,
    ) { modules.setKeep(it) }
}

/**
 * The machine's own recognition model, offered once its recognition is ready.
 */
@Composable
fun SttModelRow(modules: MachineModules) {
    // Shown only for Ready recognition, like the keep-recordings row.
    val status = modules.stt ?: return
    if (status.state != MachineStt.State.Ready) return
    // The model row writes the status it gets back straight into the holder, so other rows see the
    // change without waiting for the next poll.
    RecognitionModelRow(modules.client, modules.machineId, status) { modules.stt = it }
}

/**
 * Confirms removing one module and names its size on disk. The warning text is chosen by module
 * id, with a general sentence for any other id.
 */
@Composable
private fun RemoveModuleSheet(
    modules: MachineModules,
    mod: NodeModules.Module,
    machineName: String,
    onDismiss: () -> Unit,
) {
    val warning = when (mod.id) {
        "memory" -> "Ассистенты на этом компьютере будут искать в памяти только по словам. Сама память останется."
        "stt" -> "Диктовка на этом компьютере выключится. Ваш словарь останется."
        "tts" -> "Озвучивание на этом компьютере выключится. Ваши голоса останутся."
        else -> "Это на компьютере выключится."
    }
    // Confirming calls `remove`, which reports the freed size and refreshes the status on its own.
    // `onDismiss` only clears the caller's selection.
    ConfirmRemoveSheet(
        "Удалить «${mod.title}» на «$machineName»?",
        "Удалить и освободить " + NodeModules.size(mod.bytesOnDisk),
        { modules.remove(mod, machineName) },
        onDismiss,
        warning + " Включить снова можно будет после скачивания.",
    )
}

// ── One module ──────────────────────────────────────────────────────────────────────────────────────────

/** The glyph and hue a module carries wherever it appears. */
fun moduleLook(id: String): Pair<ImageVector, Hue> = when (id) {
    "memory" -> Icons.AutoMirrored.Outlined.ManageSearch to Hue.Blue
    "stt" -> Icons.Outlined.Mic to Hue.Green
    "voices" -> Icons.Outlined.RecordVoiceOver to Hue.Green
    else -> Icons.Outlined.RecordVoiceOver to Hue.Pink
}

/** A module's state on this machine in a few words. */
fun moduleWord(mod: NodeModules.Module, platform: String?): String {
    // When the platform is unsupported, every state reads as unavailable.
    if (NodeModules.unavailableOn(platform) != null) return "Недоступно"
    return when {
        // The percentage uses whole-number Long arithmetic, clamped to 0–100, and appears only
        // when the total is known. For example, done 250 of total 1000 gives " · 25 %"; a total of
        // 0 gives no percentage and no division.
        mod.state == NodeModules.State.Downloading ->
            "Скачивается" + if (mod.total > 0L) " · ${(mod.done * 100 / mod.total).coerceIn(0L, 100L)} %" else ""
        mod.state == NodeModules.State.Checking -> "Проверяю"
        mod.state == NodeModules.State.Failed -> "Не получилось"
        // An installed module shows its size on disk, with an update mark when one is available.
        mod.installed -> NodeModules.size(mod.bytesOnDisk) +
            (if (mod.updateAvailable) " · есть обновление" else "")
        else -> "Не установлено"
    }
}

/**
 * The module as a row that opens its page. When an update is offered or under way, the row carries the
 * update button or its progress.
 */
@Composable
private fun ModuleNavRow(
    mod: NodeModules.Module,
    platform: String?,
    onUpdate: () -> Unit,
    onOpen: () -> Unit,
) {
    val (icon, hue) = moduleLook(mod.id)
    // Counts as in flight only for an installed module. A first install in progress therefore
    // falls through to the plain row, whose state text shows the download.
    val inFlight = mod.installed &&
        (mod.state == NodeModules.State.Downloading || mod.state == NodeModules.State.Checking)
    // Nothing to update and nothing under way: a plain row.
    if (NodeModules.unavailableOn(platform) != null || (!mod.canUpdate && !inFlight)) {
        NavRow(mod.title, null, icon, moduleWord(mod, platform), hue, onClick = onOpen)
        return
    }
    ActionItemRow(mod.title, moduleUpdateLine(mod), icon, hue, onClick = onOpen) {
        when {
            // The progress value is a 0–100 percentage only while downloading with a known total;
            // otherwise it is null. Tapping it opens the page, the same as tapping the row.
            inFlight -> RowActionProgress(
                mod.takeIf { it.state == NodeModules.State.Downloading && it.total > 0L }
                    ?.let { (it.done * 100 / it.total).toInt().coerceIn(0, 100) },
                Modifier.clickable(
                    onClickLabel = "Как идёт обновление", onClick = onOpen,
                ),
            )
            else -> PillButton(
                "Обновить", onUpdate, kind = ButtonKind.Secondary, size = ButtonSize.Small,
                confirmAbove = !mod.short,
            )
        }
    }
}

/** The line under a module whose update is offered or under way. */
fun moduleUpdateLine(mod: NodeModules.Module): String {
    // The order matters: the Checking and Downloading states win over Failed and low space. For
    // example, a download at 40 of 200 bytes reads "Обновляется · 20 %".
    val size = NodeModules.size(mod.bytesOnDisk)
    return when {
        mod.state == NodeModules.State.Checking -> "Проверяю новый движок…"
        mod.state == NodeModules.State.Downloading ->
            "Обновляется" + if (mod.total > 0L) " · ${(mod.done * 100 / mod.total).coerceIn(0L, 100L)} %" else "…"
        mod.state == NodeModules.State.Failed -> "$size · не получилось обновить"
        mod.short -> "$size · есть новее, мало места: нужно ${NodeModules.size(mod.downloadBytes)}"
        else -> "$size · есть новее"
    }
}

/**
 * One module on a machine: where it stands, how to install, update or remove it, its settings and the parts
 * that are installed.
 */
@Composable
fun ModulePage(
    client: HappierClient,
    machine: MachineInfo,
    moduleId: String,
    prefs: AppPrefs,
    onSpeech: () -> Unit,
    onSpeechServer: () -> Unit,
) {
    // A counter keyed to the machine. Raising it restarts polling with a fresh first request; see
    // the "check for updates" row.
    var refresh by remember(machine.id) { mutableIntStateOf(0) }
    val modules = rememberMachineModules(client, machine.id, refresh, machine.active)
    var removing by remember { mutableStateOf<NodeModules.Module?>(null) }
    val status = modules.status
    // Null while the status is unknown or not `Ok`, or when the machine does not list this id.
    val module = (status as? NodeModules.Status.Ok)?.modules?.firstOrNull { it.id == moduleId }
    val (icon, hue) = moduleLook(moduleId)
    // The title falls back to a fixed name per id, or to the raw id, so the header shows even
    // before the module is listed.
    val title = module?.title ?: when (moduleId) {
        "memory" -> "Поиск по смыслу"
        "stt" -> "Распознавание речи"
        "tts" -> "Голос"
        else -> moduleId
    }
    val subtitle = when {
        module == null && status == null -> "Узнаю у компьютера…"
        module == null -> "Компьютер не ответил"
        module.installed -> "Установлено · " + NodeModules.size(module.bytesOnDisk)
        else -> moduleWord(module, machine.platform)
    }
    // The installed flag is passed only as true; not installed is passed as null.
    ObjectHeader(icon, hue, title, module?.installed?.takeIf { it }, subtitle)
    if (module == null) {
        // Before the first reply only the header shows. After a reply other than `Ok`, a waiting
        // line is added.
        if (status != null && status !is NodeModules.Status.Ok) {
            Group { TextBlock("Узнаю, когда «${machine.host}» будет на связи.") }
        }
        return
    }
    // An unsupported platform shows only the reason and nothing else.
    NodeModules.unavailableOn(machine.platform)?.let { why ->
        Group { TextBlock(why) }
        return
    }

    val working = module.state == NodeModules.State.Downloading || module.state == NodeModules.State.Checking
    if (working) {
        Group {
            TextBlock(
                if (module.state == NodeModules.State.Checking) "Проверяю новый движок…"
                else "Скачивается на компьютере" + (NodeModules.progressLine(module)?.let { ": $it" } ?: "…"),
            )
            // The bar takes done/total as a fraction and is drawn only when the total is known,
            // which avoids dividing by zero.
            if (module.total > 0L) {
                LimitBar(
                    module.done.toFloat() / module.total,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
                )
            }
            ActionRow("Отменить", Icons.Outlined.Close, destructive = true) { modules.cancel(module) }
        }
    }

    if (!module.installed && !working) {
        // The first condition that holds gives the single reason shown. For example, a module that
        // is unsupported and also short on space shows only the unsupported reason. The install
        // button depends on `canInstall` alone, so a button and a reason can appear together.
        val why = when {
            !module.supported -> "Нет для этого компьютера: модуль собран для Windows"
            !module.compatible -> "Сначала обновите ZenmeRex на компьютере — «Обновить» на странице компьютера"
            module.minApp?.let { newer(it, PlatformInfo.versionName) } == true ->
                "Нужно приложение ${module.minApp} или новее"
            !module.inChannel -> "Пока его нет в обновлениях"
            // Unknown free space is shown as zero bytes.
            module.short -> "Мало места: свободно " + NodeModules.size(module.freeBytes ?: 0L)
            module.state == NodeModules.State.Failed -> module.failure ?: "Не получилось"
            else -> null
        }
        if (module.canInstall) {
            PillButton(
                "Установить" + if (module.downloadBytes > 0L) " · ${NodeModules.size(module.downloadBytes)}" else "",
                { modules.install(module) }, icon = Icons.Outlined.Download, modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                confirmAbove = !module.short,
            )
        }
        if (why != null) {
            Hint(why, modifier = Modifier.padding(top = 8.dp))
        }
        if (module.needsGpu) Hint("Нужна видеокарта", modifier = Modifier.padding(top = 4.dp))
    }

    // Everything below needs an installed module: settings, parts, update, removal.
    if (!module.installed) return

    if (moduleId == "stt") Group("Настройки") {
        SttModelRow(modules)
        // The count is recomputed only when the vocabulary text changes.
        val words = remember(prefs.sttVocabulary) { SttHints.terms(prefs.sttVocabulary).size }
        NavRow(
            "Словарь терминов", null, Icons.Outlined.Spellcheck,
            if (words > 0) "$words " + ruPlural(words, "слово", "слова", "слов") else "Пусто",
            hue = Hue.Amber, onClick = onSpeech,
        )
        // Shows the host of the custom server address, or the whole address when no host can be
        // taken from it, and "off" when the address is blank.
        NavRow(
            "Свой сервер", null, Icons.Outlined.Dns,
            prefs.sttBaseUrl.takeIf { it.isNotBlank() }?.let { hostOf(it).ifEmpty { it } }
                ?: "Выкл.",
            Hue.Blue, onClick = onSpeechServer,
        )
        KeepRecordingsRow(modules, machine.host, short = true)
    }
    if (moduleId == "tts") Group("Настройки") {
        NavRow(
            "Настройки озвучки", null, Icons.Outlined.GraphicEq,
            "Голос и речь", Hue.Pink, onClick = onSpeech,
        )
        val accelerator = NodeModules.accelOf(module)
        // The acceleration row appears only when the module reports one.
        if (accelerator != null) InfoRow("Ускорение", accelerator)
    }
    if (module.installedParts.isNotEmpty()) Group("Установлено") {
        // Each part's line joins whichever of version, size and source are present. For example, a
        // part with a blank version and size 0 shows only its source title.
        module.installedParts.forEach { part ->
            ItemRow(
                partTitle(moduleId, part),
                listOfNotNull(
                    part.version.takeIf { it.isNotBlank() },
                    part.size.takeIf { it > 0L }?.let { NodeModules.size(it) },
                    NodeModules.sourceTitle(part.source),
                ).joinToString(" · "),
                Icons.Outlined.Inventory2,
                hue = Hue.Grey,
            )
        }
    }
    // The update row appears only when an update can be installed. The check row is always offered
    // and forces a fresh status request.
    Group {
        if (module.canUpdate) ActionRow(
            "Обновить · ${NodeModules.size(module.downloadBytes)}",
            Icons.Outlined.Download,
            confirmAbove = !module.short,
        ) { modules.install(module) }
        ActionRow("Проверить обновления", Icons.Outlined.Refresh) { refresh++ }
    }
    // Shows the result of the last removal, kept until the holder is replaced.
    modules.note?.let { Notice(it) }
    if (module.canRemove) Group {
        // The title's first letter is lowercased so it reads inside the sentence, for example
        // "Голос" becomes "голос".
        ActionRow("Удалить ${title.replaceFirstChar { it.lowercase() }}…", Icons.Outlined.Delete, destructive = true) {
            removing = module
        }
    }

    // The machine's host is used as its name in the sheet.
    removing?.let { RemoveModuleSheet(modules, it, machine.host) { removing = null } }
}

/** What an installed part is called: engine parts by the module they serve, the rest by their id. */
private fun partTitle(moduleId: String, p: NodeModules.Part): String {
    // A part counts as an engine by its kind or its id prefix. For example, a part id starting
    // "tts-" on the "tts" page is titled as the voice program; any other part keeps its id.
    val engine = p.kind == "engine" ||
        p.id.startsWith("engine") ||
        p.id.startsWith("stt-") ||
        p.id.startsWith("tts-") ||
        p.id.startsWith("memory-")
    if (!engine) return p.id
    return when (moduleId) {
        "memory" -> "Программа поиска"
        "stt" -> "Программа распознавания"
        "tts" -> "Программа озвучки"
        else -> "Программа"
    }
}

/** The optional add-ons on one machine: its Node modules and the speech-recognition state for its
 *  voice input. Every mutation runs in the given scope and replaces the whole status with the one
 *  the server returns. */
@Stable
class MachineModules(
    val client: HappierClient,
    val machineId: String,
    private val scope: CoroutineScope,
) {
    /**
     * Null until the first reply. Written by the polling loop and by each action.
     */
    var status: NodeModules.Status? by mutableStateOf(null)
        internal set
    /**
     * Null until known, or when the server's reply has no keep-recordings value.
     */
    var stt: MachineStt.Status? by mutableStateOf(null)
        internal set
    /** Result line of the last remove, null until one has finished. */
    var note: String? by mutableStateOf(null)
        private set

    /**
     * `install` and `cancel` both go through `act`, so the UI changes only once the server returns
     * the new status.
     */
    fun install(mod: NodeModules.Module) = act { NodeModules.install(client, machineId, mod.id) }
    fun cancel(mod: NodeModules.Module) = act { NodeModules.cancel(client, machineId, mod.id) }
    /**
     * The result is caught so a failed removal becomes a message line instead of ending the
     * launch.
     */
    fun remove(mod: NodeModules.Module, machineName: String) {
        scope.launch {
            val r = runCatching { NodeModules.remove(client, machineId, mod.id) }
            // The failure branch has a non-null exception, because `runCatching` failed.
            note = if (r.isSuccess) "Освобождено ${NodeModules.size(r.getOrThrow())} на «$machineName»"
            else "Не удалось удалить: ${ErrorText.of(r.exceptionOrNull()!!)}"
            status = NodeModules.status(client, machineId)  // refreshed whatever the outcome
        }
    }
    fun setKeep(on: Boolean) {
        // The reply replaces the whole recognition status, not just the flag.
        scope.launch { stt = MachineStt.keepRecordings(client, machineId, on) }
    }

    private fun act(work: suspend () -> NodeModules.Status) {
        // Each call starts its own launch, so replies from overlapping calls are written in the
        // order they arrive.
        scope.launch { status = work() }
    }

    /** True while a module download/check or a speech model download/install is in flight. */
    val busy: Boolean
        get() {
            // The polling loop reads this to choose a 2 s or 30 s wait.
            val mods = (status as? NodeModules.Status.Ok)?.modules
            if (mods != null && mods.any { it.state == NodeModules.State.Downloading || it.state == NodeModules.State.Checking }) return true
            // With no recognition status, only module activity counts as busy.
            val s = stt ?: return false
            // A recognition download counts as busy, and so does any model being installed.
            return s.state == MachineStt.State.Downloading || s.models.any { it.state == MachineModels.State.Installing }
        }
}
