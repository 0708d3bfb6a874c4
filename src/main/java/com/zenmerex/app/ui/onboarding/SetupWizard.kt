package com.zenmerex.app.ui.onboarding

import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentInstalls
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.FailureCauses
import com.zenmerex.app.core.update.NodeModules

/**
 * Чек-лист первого запуска: какие строки показывать для агентов и модулей речи, что ставить
 * следующим, что ещё осталось и когда настройка считается завершённой.
 */
object SetupWizard {

    /** Что ставится. Порядок — порядок строк в чек-листе. */
    data class Item(
        val id: String,
        val title: String,
        /** true — агент (ставятся по одному), false — модуль на узле. */
        val agent: Boolean = true,
    ) {
        companion object {
            /** Строка по умолчанию для [speechRow]. */
            val speech = Item("stt", "Распознавание речи", agent = false)

            val modules = listOf(speech, Item("tts", "Синтез речи", agent = false), Item("memory", "Поиск по смыслу", agent = false))

            /** Агенты из [AgentTools.all] (сначала codex, потом claude, потом остальные), за ними модули. */
            val entries by lazy {
                AgentTools.all
                    .sortedBy { when (it.id) { "codex" -> 0; "claude" -> 1; else -> 2 } }
                    .map { Item(it.id, it.title) } + modules
            }

            /**
             * Throws if AgentTools.all has no agent with this id.
             */
            val codex
                get() = entries.first { it.id == "codex" }

            val claude
                get() = entries.first { it.id == "claude" }
        }
    }

    /**
     * Recomputed on every access; the order follows entries.
     */
    val AGENTS
        get() = Item.entries.filter { it.agent }

    /** Строка агента по найденной на компьютере установке, задаче установки и плану. */
    fun agentRow(item: Item, online: Boolean, found: AgentTools.Found?, job: AgentInstalls.Job?, plan: SetupPlans.Plan): Row {
        val result = job?.result

        // Состояние уже установленного агента; null, если он не найден.
        val has = found?.takeIf { it.available }?.let {
            when {
                it.version == null -> Row.Broken
                // The minimum check is ignored when no minimum version is known.
                it.belowMinimum && it.minVersion != null -> Row.TooOld(it.version, it.minVersion)
                // The warning comes only from a successful job; a failed job's message is not
                // shown here.
                it.loggedIn == false -> Row.SignIn(it.authDetail == "expired", job?.result?.takeIf { updated -> updated.ok }?.warning)
                it.updateAvailable -> Row.Newer(it.version, it.latest)
                else -> Row.Ready(it.version)
            }
        }

        return when {
            // Skipping wins over everything, including a running job.
            item.id in plan.skipped -> Row.Skipped

            // A running job hides whatever the detection says until it finishes.
            job?.running == true ->
                Row.Going(AgentInstall.label(job.progress, item.title, job.intent == AgentInstall.Intent.Update), job.progress.startedAt, AgentInstall.fraction(job.progress), job.progress.lines)

            // TooOld, SignIn, Broken and "not found" all land here, so they respect the plan and
            // network state. Ready and Newer are shown even for an agent that was never chosen.
            has !is Row.Ready && has !is Row.Newer -> when {
                item.id !in plan.chosen -> Row.Off
                !online -> Row.Waiting
                // Ошибку показываем для обновления или когда агента нет либо он сломан.
                job != null && result != null && !result.ok && (job.intent == AgentInstall.Intent.Update || has == null || has == Row.Broken) -> Row.Failed(result.message, result.logPath, result.lines)
                // Установка прошла, а новой находки ещё нет.
                result != null && result.ok && has == null -> Row.Checking
                else -> has ?: when {
                    found == null -> Row.Checking
                    !plan.started -> Row.ToDo
                    else -> Row.Queued
                }
            }

            else -> has
        }
    }

    /** Строка модуля речи (или другого модуля узла) по статусу модулей и плану. */
    fun speechRow(online: Boolean, status: NodeModules.Status?, plan: SetupPlans.Plan, platform: String?, item: Item = Item.speech): Row {
        // Platform availability is checked before skipping, so a skipped module on an unsupported
        // platform still reads as Unavailable.
        NodeModules.unavailableOn(platform)?.let { return Row.Unavailable(it) }
        if (item.id in plan.skipped) return Row.Skipped

        val mod = when (status) {
            is NodeModules.Status.Ok -> status.modules.firstOrNull { it.id == item.id }
            else -> null
        }
        // Пока модуль проверяется или скачивается, показываем ход; шкала — только если известен размер.
        return if (mod != null && (mod.state == NodeModules.State.Downloading || mod.state == NodeModules.State.Checking)) {
            // The size suffix binds only to the download text, since `+` sits inside the else
            // branch. For done = 30 MB and total = 120 MB this gives "… — 30 MB из 120 MB".
            val label = if (mod.state == NodeModules.State.Checking) "Проверяю ${item.title.lowercase()}" else "Скачиваю ${item.title.lowercase()}" + if (mod.total > 0) " — ${NodeModules.size(mod.done)} из ${NodeModules.size(mod.total)}" else ""
            // 30 / 120 gives 0.25. The clamp keeps the bar within 0..1 if done overshoots total,
            // and a zero total gives an indeterminate bar.
            Row.Going(label, null, if (mod.total > 0) (mod.done.toFloat() / mod.total).coerceIn(0f, 1f) else null, emptyList())
        } else if (mod != null && mod.installed) {
            if (mod.canUpdate) Row.Newer(mod.installedVersion, mod.availableVersion) else Row.Ready(mod.installedVersion)
        } else {
            when {
                item.id !in plan.chosen -> Row.Off
                !online -> Row.Waiting
                // Статуса ещё нет или он не получен.
                status == null || status is NodeModules.Status.Offline || status is NodeModules.Status.Failed -> Row.Checking

                status is NodeModules.Status.OldNode -> Row.Unavailable("Поставится, когда ZenmeRex на компьютере обновится — обновите его в настройках")

                mod == null -> Row.Unavailable("Нет для этого компьютера")

                mod.state == NodeModules.State.Failed -> Row.Failed(speechError(mod), logPath = null, emptyList())

                // All three flags must hold to offer the module; any one false makes it
                // Unavailable below.
                mod.supported && mod.compatible && mod.inChannel -> if (!plan.started) Row.ToDo else Row.Queued

                else -> Row.Unavailable("Нет для этого компьютера")
            }
        }
    }

    /** Текст ошибки скачивания модуля. */
    private fun speechError(mod: NodeModules.Module): String = when {
        mod.short -> "Не хватает места на диске: нужно ${NodeModules.size(mod.downloadBytes)}" + (mod.freeBytes?.let { ", свободно ${NodeModules.size(it)}" } ?: "")

        FailureCauses.of(mod.errorCode) != null -> "Не удалось скачать. ${mod.failure}"
        else -> "Не удалось скачать" + (mod.error?.let { ": $it" } ?: "")
    }

    /** Что запускать: все модули в очереди и первого агента в очереди, если ни один агент не ставится. */
    fun next(rows: Map<Item, Row>): List<Item> = buildList {
        // Every queued module is started at once, in checklist order.
        addAll(Item.modules.filter { rows[it] == Row.Queued })

        // Agents go one at a time. A missing map entry counts as not Going.
        if (AGENTS.none { rows[it] is Row.Going }) {
            // The first queued agent follows checklist order, so codex goes before claude.
            AGENTS.firstOrNull { rows[it] == Row.Queued }?.let { add(it) }
        }
    }

    /** Строка, которая больше не требует действий. */
    fun settled(row: Row?) = row is Row.Ready || row is Row.Newer || row == Row.Skipped || row == Row.Off || row is Row.Unavailable

    /** Можно ли пропустить строку. */
    fun skippable(row: Row?, started: Boolean) = row != null && row !is Row.ToDo && row != Row.Off && row != Row.Skipped &&
        row !is Row.Ready && row !is Row.Newer && row !is Row.Unavailable &&
        // Ожидание сети можно пропустить только после начала установки.
        (row != Row.Waiting || started)

    /**
     * Всё уладилось; без сети — только если всё пропущено, выключено или недоступно; с шагом
     * телефона — только когда о телефоне есть ответ.
     */
    fun complete(online: Boolean, rows: Map<Item, Row>, phoneStep: Boolean = false, plan: SetupPlans.Plan? = null): Boolean =
        rows.values.all { settled(it) } &&
        (online || rows.values.all { it == Row.Skipped || it == Row.Off || it is Row.Unavailable }) &&
        (!phoneStep || plan?.phone != null)

    /** Подпись шага телефона. */
    fun phoneText(plan: SetupPlans.Plan): String = when (plan.phone) {
        "already" -> "Уже подключён"
        "signed-in" -> "Подключён — с него вы вошли на этом компьютере"
        "joined" -> "Подключён" + (plan.phoneName?.let { ": «$it»" } ?: "")
        "skipped" -> "Пропущено"
        else -> "Наведите камеру телефона на QR-код"
    }

    /** Строка для раскрытия: первая идущая, иначе первая упавшая. */
    fun shown(rows: Map<Item, Row>): Item? =
        Item.entries.firstOrNull { rows[it] is Row.Going } ?: Item.entries.firstOrNull { rows[it] is Row.Failed }

    /** Что ещё осталось сделать, поимённо; null, если ничего. */
    fun left(rows: Map<Item, Row>, phoneOpen: Boolean = false): String? {
        val signIn = rows.filterValues { it is Row.SignIn }.keys.map { it.title }
        val failed = rows.filterValues { it is Row.Failed }.keys.map { it.title }
        val going = rows.filterValues { it is Row.Going || it == Row.Queued }.keys.map { it.title }
        // Parts always come in this order: in progress (queued included), sign-in, failed, phone.
        val parts = listOfNotNull(
            going.takeIf { it.isNotEmpty() }?.let { "ставится ${it.joinToString(", ")}" },
            signIn.takeIf { it.isNotEmpty() }?.let { "войти в ${it.joinToString(", ")}" },
            failed.takeIf { it.isNotEmpty() }?.let { "повторить или пропустить ${it.joinToString(", ")}" },
            "подключить телефон".takeIf { phoneOpen },
        )
        // An empty list of parts gives null rather than a bare "Осталось:".
        return parts.takeIf { it.isNotEmpty() }?.let { "Осталось: ${it.joinToString("; ")}" }
    }

    data class NodeStep(
        val state: State,
        val text: String,
        val percent: Int? = null,
        val action: String? = null,
        val onAction: () -> Unit = {},
    ) {
        enum class State { Missing, Going, Waiting, Off, Ready, Failed }
    }

    sealed interface Row {
        data object Waiting : Row
        data object Checking : Row
        data object Off : Row
        data object ToDo : Row
        data object Queued : Row
        data class Going(val label: String, val startedAt: Long?, val fraction: Float?, val lines: List<String>) : Row

        /** Установлено, есть обновление: installed — что стоит, latest — что свежее. */
        data class Newer(val installed: String?, val latest: String?) : Row

        /** Установлено, но версия ниже минимальной. */
        data class TooOld(val installed: String?, val minVersion: String) : Row

        /** Установлено, но вход не выполнен; [expired] — срок входа истёк, [warning] — предупреждение успешной установки. */
        data class SignIn(val expired: Boolean, val warning: String? = null) : Row
        data object Broken : Row
        data class Ready(val version: String?) : Row
        data class Failed(val text: String, val logPath: String?, val lines: List<String>) : Row
        data object Skipped : Row

        /** Поставить нельзя; [text] — причина. */
        data class Unavailable(val text: String) : Row
    }
}
