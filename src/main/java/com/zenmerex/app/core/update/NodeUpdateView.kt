package com.zenmerex.app.core.update

/**
 * Display model for one computer's ZenmeRex update state: the status line,
 * the offered version and the single action to show.
 */
object NodeUpdateView {

    enum class Action { None, Now, ConfirmNow, Retry, SwitchNow, TryAgain }

    /** A request the UI just sent to the computer; if it stays untaken for
     *  [NOT_TAKEN_MS], Retry is offered. */
    data class Asked(val at: Long, val why: String? = null, val back: Boolean = false)

    data class Model(
        val status: String,
        val offered: String?,
        val action: Action,
        val progress: Int? = null,
        /** names of agents still answering */
        val answering: List<String> = emptyList(),
        /** previous version the computer can return to */
        val back: String? = null,
        val goingBack: Boolean = false,
    )

    /** How long a request may stay untaken before Retry is offered. */
    const val NOT_TAKEN_MS = 30_000L

    /** Shown when a return to the previous version stays untaken past [NOT_TAKEN_MS]. */
    const val NOT_TAKEN_BACK =
        "ZenmeRex на компьютере пока не взялся за возврат прежней версии — нажмите «Повторить». " +
            "Если не поможет, перезапустите приложение."

    /** Shown when an update request stays untaken past [NOT_TAKEN_MS]. */
    const val NOT_TAKEN =
        "ZenmeRex на компьютере пока не взялся за обновление — нажмите «Повторить». " +
            "Если не поможет, перезапустите компьютер"

    const val TRY_AGAIN = "Попробовать ещё раз"

    const val BACK = "Вернуть прежнюю версию"
    const val BACK_NOW = "Прервать и вернуть"

    /** Confirmation text for returning to the previous version. */
    fun backQuestion(version: String, computer: String? = null): String =
        "ZenmeRex на ${computer?.let { "компьютере «$it»" } ?: "этом компьютере"} вернётся на версию " +
            "$version — ту, что работала до последнего обновления. Чаты перезапустятся; если агенты " +
            "сейчас отвечают, он подождёт их. Новую версию потом вернёт «Обновить»."

    /** Status line for a new version that was held back. [network] means the
     *  computer had no link to the server; [back] is the version still running
     *  (empty when there was nothing to return to). */
    fun heldText(version: String, network: Boolean, back: String? = null): String {
        // Null and empty mean different things: null gives no version, and empty says there was
        // nothing to return to.
        val returned = if (back != null) {
            if (back.isEmpty()) " Вернуть было нечего." else " Работает прежняя, $back."
        } else " Работает прежняя."
        return if (network) "Новая версия $version не вышла на связь: у компьютера не было связи с сервером." +
            "$returned Когда связь наладится, нажмите «Попробовать ещё раз». " +
            "Через час её снова поставит и обычное «Обновить»."
        else "Новая версия $version не вышла на связь на этом компьютере.$returned " +
            "Можно нажать «Попробовать ещё раз»."
    }

    /** Lists up to three names, then the count of the rest. */
    fun whose(names: List<String>): String =
        if (names.size <= 3) names.joinToString(", ")
        else "${names.take(3).joinToString(", ")} и ещё ${names.size - 3}"

    fun of(
        s: NodeUpdateState,
        installed: String?,
        channel: String? = null,
        withApp: Boolean = false,
        /** request just sent to the computer, if any */
        asked: Asked? = null,
        now: Long = 0L,
        /** display name for an id the node is waiting for, or null to skip it */
        names: (String) -> String? = { null },
    ): Model {
        // Names of the agents the node is waiting for.
        val answering = if (s.phase == "waiting") s.waitingFor.mapNotNull(names).distinct() else emptyList()

        // Newest known version: the node's last check or the channel.
        val latest = listOfNotNull(s.latest, channel)
            .fold<String, String?>(null) { best, v -> if (best == null || NodeModules.nodeNewer(best, v)) v else best }

        // Offered only when newer than the installed version.
        val offered = latest?.takeIf { NodeModules.nodeNewer(installed, it) }

        // A request still counts only while the node is idle and has something to do.
        val miss = asked?.takeIf { s.phase == "idle" && !s.trying && (offered != null || it.back) }
        // A held version only counts while it is still the offered one and the node is idle; once
        // a newer version is offered or it gets installed, it stops showing.
        val held = s.held?.takeIf { it == offered && s.phase == "idle" && !s.trying }
        // Example: asked at 10_000 and now 40_000 gives exactly 30_000, so the request is late.
        // With the default now of 0, a request with a positive time is never late.
        val late = miss != null && now - miss.at >= NOT_TAKEN_MS

        val status = when {
            // A custom reason replaces the stock text only once the request is late; before that
            // the short "starting" lines show.
            miss != null && late -> miss.why ?: if (miss.back) NOT_TAKEN_BACK else NOT_TAKEN
            miss != null && miss.back -> "Возвращаю прежнюю версию…"
            miss != null -> "Начинаю обновление…"
            // Example: installing at 42 with no message shows "Распаковываю · 42%".
            s.phase == "downloading" || s.phase == "installing" ->
                (s.message ?: if (s.phase == "installing") "Распаковываю" else "Скачиваю") +
                    (s.progress?.let { " · $it%" } ?: "")
            s.phase == "waiting-link" ->
                s.message ?: "Новая версия готова — переключится, когда ZenmeRex на компьютере будет на связи"
            s.phase == "waiting" && s.goingBack -> (s.message
                ?: "ZenmeRex вернётся на прежнюю версию, когда агенты освободятся") +
                if (answering.isNotEmpty()) " (отвечают: ${whose(answering)})" else ""
            s.phase == "waiting" && answering.isNotEmpty() -> {
                // With no latest version this leaves a double space before «готова», which the
                // replace below collapses.
                val left = s.latest ?: ""
                "Новая версия $left готова — обновится, когда закончат отвечать: ${whose(answering)}".replace("  ", " ")
            }
            s.phase == "waiting" -> s.message ?: "ZenmeRex готов к обновлению"
            s.phase == "trying" -> s.message ?: "Проверяю новую версию"
            s.phase == "waiting-modules" -> s.message ?: "Обновится, когда закончится загрузка"
            s.phase == "checking" -> "Проверяю обновления…"
            // A held version wins over the last message.
            held != null -> heldText(held, s.heldForNetwork)
            // The last message is shown, except an "updated" note once a newer version is offered.
            s.message != null && !(offered != null && s.message.startsWith("ZenmeRex обновлён")) ->
                s.message
            offered != null -> if (withApp)
                "Обновится вместе с приложением"
            else "Обновится, когда вы нажмёте «Обновить»"
            // Never checked means no check time and no channel version to compare against.
            s.checkedAt == null && channel == null -> "Ещё не проверялось"
            else -> "Последняя версия"
        }

        val action = when {
            // A pending return that waits for agents asks for confirmation even when no newer
            // version is offered.
            s.goingBack && s.phase == "waiting" -> Action.ConfirmNow
            // A return request can be pending with nothing offered, so it is decided before the
            // offered check.
            miss?.back == true -> if (late) Action.Retry else Action.None
            offered != null && !s.trying -> when {
                // A pending request becomes retryable once late.
                miss != null -> if (late) Action.Retry else Action.None
                held != null -> Action.TryAgain
                s.phase == "waiting" -> Action.ConfirmNow
                s.phase == "waiting-link" -> Action.SwitchNow
                s.phase != "idle" -> Action.None // already on it
                withApp -> Action.None // the App update will bring the node
                s.failed -> Action.Retry // retry after a failure
                else -> Action.Now // one click away
            }
            else -> Action.None
        }

        // The previous version can be restored while the node is idle and nothing is pending.
        val back = s.previous?.takeIf {
            // The previous version is hidden when it equals the installed one or while a request
            // is still untaken.
            it != installed && s.phase == "idle" && !s.trying && miss == null
        }

        // Progress is kept only for downloading and installing, so a stale value from an earlier
        // phase is not shown.
        val progress = if (s.phase == "downloading" || s.phase == "installing") s.progress else null
        // A return counts as under way from the moment it is asked, before the node reports going
        // back.
        return Model(status, offered, action, progress, answering, back, s.goingBack || miss?.back == true)
    }
}
