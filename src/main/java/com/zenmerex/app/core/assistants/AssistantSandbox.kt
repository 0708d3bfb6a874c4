/*
 * Turns the computer's cage status reply and its English refusal and warning reasons into Russian
 * captions and chat lines for the assistant screen. status() calls STATUS_RPC through
 * HappierClient and passes the reply to statusOf, which builds a Status snapshot. caption,
 * statusLine and warningsLine read that snapshot, and statusLine and chatLine map raw reasons
 * through reasonText. LoginState.of derives the cage login state from a ConnectedAccount, and
 * loginLine and statusLine turn that state into text. The suspend afterSignIn may restart an idle
 * session, then picks one of two sign-in captions; the object keeps no mutable state between
 * calls.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.accounts.ConnectedAccount
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Тексты клетки (песочницы) ассистента: статус с компьютера, причины отказа,
 * подписи и строки для чата.
 */
object AssistantSandbox {
    /**
     * Method name that status() sends to machineRpc with the session id; the reply is parsed by
     * statusOf.
     */
    const val STATUS_RPC = "zenmerex.sandbox.status"
    /**
     * chatLine recognises a chat refusal by this exact start and rebuilds its output under it, so
     * the text must match what the computer writes, dash and spaces included.
     */
    private const val REFUSAL_PREFIX = "Клетка: ход не запущен — "
    private const val REFUSAL_TAIL = ". Вне клетки ничего не запускается"

    /** Отказ пробной песочницы: свой префикс и свой хвост. */
    private const val REFUSAL_PREFIX_BEFORE = "Песочница (проба): ход не запущен — "
    private const val REFUSAL_TAIL_BEFORE = ". Вне клетки ассистент в пробе не запускается"
    const val loginFooter = "Вход клетки: его делает сама программа нейросети на компьютере ассистента " +
        "— тот же аккаунт, те же лимиты. Один вход на компьютер — для всех его ассистентов; " +
        "ключ входа хранится вне клетки. Выбирать аккаунт в «Модели» не нужно."

    fun isOn(settings: JsonObject?, key: String?): Boolean = key != null

    /** Снимок ответа `zenmerex.sandbox.status`. */
    data class Status(
        val on: Boolean,
        val state: String,
        val reason: String?,
        val unavailable: String?,
        val warnings: List<String>,
        /** Личный чат ассистента: true — в клетке, false — вне клетки, null — компьютер не сообщил. */
        val ownChatCaged: Boolean? = null,
        val folderControls: Boolean = false,
    )

    /** Текущее состояние клетки или null, если ответ не ok. */
    fun statusOf(json: JsonElement?): Status? {
        /**
         * Only an explicit true under "ok" yields a Status; a missing field, false or a
         * non-boolean value all give null, the same as an unreachable machine.
         */
        if (json.get("ok").getBool() != true) return null
        val s = json.get("status")
        /**
         * on is true only for mode "trial"; a missing state becomes "off"; blank reason and
         * unavailableReason become null; non-string warnings are dropped and a missing array gives
         * an empty list; ownChat "cage" → true, "outside" → false, anything else → null.
         */
        return Status(
            on = s.get("mode").getStr() == "trial",
            state = s.get("state").getStr() ?: "off",
            reason = s.get("reason").getStr()?.takeIf { it.isNotBlank() },
            unavailable = s.get("unavailableReason").getStr()?.takeIf { it.isNotBlank() },
            warnings = s.get("warnings").getArr()?.mapNotNull { it.getStr() } ?: emptyList(),
            folderControls = s.get("folderControls").getBool() == true,
            ownChatCaged = when (s.get("ownChat").getStr()) {
                "cage" -> true
                "outside" -> false
                else -> null
            },
        )
    }

    /** Подпись к клетке: старая версия на компьютере или где идёт личный чат ассистента. */
    fun caption(status: Status?): String = when {
        // A null status counts as switched on, so with no reply the caption falls to the
        // ownChatCaged == null case: "В группах ассистент отвечает из клетки". Only a reply with
        // on == false gives the old-version text.
        status == null || status.on ->
            when (status?.ownChatCaged) {
                true -> "Ассистент работает в клетке — в личном чате, в группах, и агенты, которых он запускает. Что клетке открыто, выбираете вы ниже"
                false -> "В группах ассистент отвечает из клетки; личный чат на этом компьютере пока идёт вне клетки, с прежним доступом"
                null -> "В группах ассистент отвечает из клетки"
            }
        else -> "На компьютере ассистента старая версия ZenmeRex — клетка включится после её обновления"
    }

    /** Читает статус с машины; любая ошибка → null. */
    suspend fun status(client: HappierClient, machineId: String, sessionId: String): Status? = runCatching {
        // Any exception from the RPC or from parsing becomes null, so callers cannot tell a failed
        // call from an ok-false reply.
        statusOf(client.machineRpc(machineId, STATUS_RPC, jsonOf("sessionId" to sessionId), 20000L))
    }.getOrNull()

    /** Машинная причина отказа → текст по-русски; незнакомая причина возвращается как есть. */
    fun reasonText(reason: String): String = when {
        reason.startsWith("provider gemini renews its own login") ->
            "Gemini сам продлевает свой вход — в клетке так пока нельзя"
        reason.startsWith("provider qwen has no subscription connected") ->
            "Qwen пока не подключается как аккаунт — а свой вход в клетку отдавать нельзя"
        reason.startsWith("provider opencode has not passed its live stand") ->
            "OpenCode в клетке пока работает только на сервисе моделей — выберите его в «Модели»"
        reason.startsWith("nothing is chosen for OpenCode to run on") ->
            "для OpenCode не выбрано, на чём работать — бесплатные модели OpenCode сами не включаются. Выберите для ассистента сервис моделей в «Модели» или переключите его на Claude или Codex"
        reason.startsWith("a Claude subscription runs in Claude Code only") ->
            "подписка Claude работает только в Claude Code — OpenCode её не получает. Выберите для ассистента сервис моделей в «Модели» или переключите его на Claude"
        reason.startsWith("an API key connected as an account does not go into the cage") ->
            "ключ API, подключённый как аккаунт, в клетку не идёт. Подключите этого провайдера как сервис моделей в «Модели» — ключ останется на компьютере"
        reason.startsWith("OpenCode in ") && reason.contains("subscription connected") ->
            "собственный вход OpenCode и его ключи в клетку не идут. Выберите для ассистента сервис моделей в «Модели» или переключите его на Claude или Codex"
        reason.startsWith("the agent's program lies where its cage writes") ->
            "программа нейросети лежит в папке, открытой ассистенту на запись, — клетка могла бы её подменить. Закройте окошко на эту папку в «Окошках клетки» или установите нейросеть в другое место"
        // Told apart from the interpreter case below only by its prefix; both share the "is not
        // found on this computer" ending.
        reason.startsWith("the program '") && reason.contains("is not found on this computer") ->
            "программа нейросети на компьютере ассистента не найдена — установите её там"
        reason.contains("lies loose in a folder no cage is given") ->
            "программа нейросети лежит прямо в домашней папке или среди ключей компьютера — такую папку клетке не дают. Установите нейросеть в отдельную папку"
        reason.contains("is a command script: a cage starts a program itself") ->
            "эта нейросеть на компьютере запускается командным файлом — клетка запускает только саму программу. Переустановите нейросеть"
        reason.startsWith("this computer has no JavaScript runtime of the node's own") ->
            "на компьютере ассистента нет среды ZenmeRex для запуска этой нейросети — обновите ZenmeRex на нём"
        reason.startsWith("the interpreter '") && reason.contains("is not found on this computer") ->
            "программе нейросети на компьютере ассистента не на чем запуститься (нет её интерпретатора) — переустановите нейросеть"
        // Checked before the codex and "cage contract" branches, so a reason that contains both
        // "has no cage yet" and "(Э1:" gets this text.
        reason.startsWith("provider ") && reason.contains("has no cage yet") ->
            "у этой нейросети пока нет клетки: её вход пришлось бы положить внутрь. Выберите другую нейросеть или сервис моделей"
        reason.startsWith("provider codex ") && reason.contains("(Э1:") ->
            "на компьютере старая версия ZenmeRex — для Codex её нужно обновить"
        reason.startsWith("provider ") && reason.contains("cage contract") ->
            "этот провайдер пока не проверен в клетке"
        reason == "assistant not on memory 2.0" ->
            "ассистент ещё на классической памяти — «Память 2.0» включится сама со следующим запуском чата (на компьютере нужна новая версия ZenmeRex)"
        reason.startsWith("memory 2.0 without its layered memory") ->
            "перезапустите чат ассистента — с новой версией ZenmeRex на компьютере память включится целиком: в клетке она приходит только снаружи"
        reason.startsWith("the assistant's memory is being put in place by its night") ->
            "память ассистента сейчас обновляется — отправьте сообщение ещё раз через минуту"
        reason.startsWith("«Память 2.0» is not set up in the assistant's folder") ->
            "«Память 2.0» ещё не готова в папке ассистента — перезапустите чат"
        reason.startsWith("the assistant's memory folder is not a plain folder") ->
            "папка памяти ассистента устроена необычно (например, это ссылка) — с такой клетка не запускается"
        reason.startsWith("the previous cage of this assistant is still ending") ->
            "прошлая клетка этого ассистента ещё закрывается — отправьте сообщение ещё раз через минуту"
        // The same two prefixes are matched in chatLine to add the "Войти" advice; they must stay
        // in step.
        reason.startsWith("no separate login") ||
            reason.startsWith("no sign-in for the cage") ->
            "на компьютере ассистента нет входа в нейросеть для клетки — войдите один раз"
        // Exact match, also repeated in chatLine for the "Включить" advice.
        reason == "this computer's sandbox is not set up" ->
            "клетка на этом компьютере ещё не включена — нажмите «Включить» ниже, в «Песочнице на этом компьютере»"
        reason == "quarantined after a cage fault" -> "клетка на карантине после сбоя"
        // Keeps the text after the first ": ", e.g. "cage self-test failed: seccomp" → "клетка не
        // прошла проверку (seccomp)". With no ": " substringAfter returns the whole reason, so it
        // appears in full inside the brackets.
        reason.startsWith("cage self-test failed") -> "клетка не прошла проверку (${reason.substringAfter(": ")})"
        reason.startsWith("another chat of this assistant is in") ->
            "в клетке сейчас другой чат этого ассистента — личный чат ассистента идёт по одному"
        reason.contains("hacage.exe") && reason.contains("missing") -> "песочница не настроена"
        reason.startsWith("node cannot build a cage") ->
            "не удалось подготовить песочницу на компьютере"
        reason.startsWith("unprivileged user namespaces disabled") ->
            "на компьютере выключены пространства имён пользователей — песочнице не на чем строить клетку"
        reason.startsWith("user.max_user_namespaces is 0") ->
            "на компьютере запрещены пространства имён пользователей (user.max_user_namespaces = 0)"
        reason.startsWith("AppArmor restricts unprivileged userns") ->
            "AppArmor на компьютере не даёт песочнице пространства имён (Ubuntu 24.04 и новее)"
        reason.startsWith("kernel rejects a seccomp bpf filter") ->
            "ядро компьютера не принимает фильтр seccomp"
        reason == "bwrap missing or version unreadable" ->
            "на компьютере нет bubblewrap (bwrap)"
        // Exact "bwrap missing or version unreadable" is caught above. This branch needs both the
        // "bwrap " prefix and " < ", e.g. "bwrap X < Y" → "…слишком старый (X < Y)".
        reason.startsWith("bwrap ") && reason.contains(" < ") ->
            "bubblewrap на компьютере слишком старый (${reason.removePrefix("bwrap ")})"
        else -> reason
    }

    /**
     * Отказ клетки из чата → строка с понятной причиной (через [reasonText]) и тем,
     * что сделать. Текст не отказ клетки — null.
     */
    fun chatLine(text: String): String? {
        // The two prefixes differ from their first word, so at most one pair matches; text with
        // neither prefix is not a cage refusal and returns null at once.
        val (prefix, tail) = when {
            text.startsWith(REFUSAL_PREFIX) -> REFUSAL_PREFIX to REFUSAL_TAIL
            text.startsWith(REFUSAL_PREFIX_BEFORE) -> REFUSAL_PREFIX_BEFORE to REFUSAL_TAIL_BEFORE
            else -> return null
        }
        // The reason is everything between the prefix and the last occurrence of the tail,
        // trimmed. Example: "Клетка: ход не запущен — quarantined after a cage fault. Вне клетки
        // ничего не запускается" → "quarantined after a cage fault". Without the tail, the whole
        // remainder is used.
        val reason = text.removePrefix(prefix).lastIndexOf(tail)
            .let { i -> (if (i >= 0) text.removePrefix(prefix).substring(0, i) else text.removePrefix(prefix)).trim() }
        // The advice is picked from the raw English reason, not from its translation, so it
        // depends on the same strings reasonText matches.
        val todo = when {
            reason.startsWith("no separate login") || reason.startsWith("no sign-in for the cage") ->
                "Нажмите «Войти» в настройках ассистента, под «Клетка», и отправьте сообщение ещё раз."
            reason == "this computer's sandbox is not set up" ->
                "Включите клетку на этом компьютере: настройки ассистента → «Права и клетка» → «Включить» — Windows один раз спросит разрешение."
            else -> "Устраните причину и отправьте сообщение ещё раз — вне клетки ничего не запускается."
        }
        // Both refusal kinds are rewritten under REFUSAL_PREFIX, and the translated reason is
        // followed by the advice; the original tail is not kept.
        return "${REFUSAL_PREFIX}${reasonText(reason)}. $todo"
    }

    /** Состояние входа клетки для нейросети. */
    enum class LoginState {
        None,        // входа нет
        Ok,          // вход действует
        SignInAgain, // нужен повторный вход
        NotRenewed;  // вход не удалось продлить, компьютер попробует снова

        companion object {
            /** Состояние входа по подключённому аккаунту. */
            fun of(login: ConnectedAccount?): LoginState = when {
                // needsSignIn is checked before status, so an account that needs sign-in and also
                // has "refresh_failed_retryable" is SignInAgain, not NotRenewed.
                login == null -> None
                login.needsSignIn -> SignInAgain
                login.status == "refresh_failed_retryable" -> NotRenewed
                else -> Ok
            }
        }
    }

    /** Строка о входе клетки для нейросети [agentId]. */
    fun loginLine(agentId: String, state: LoginState): String {
        // An agent id that AgentKind.of does not recognise is shown as the raw id. The local state
        // below shadows the parameter with its text.
        val title = AgentKind.of(agentId)?.title ?: agentId
        val state = when (state) {
            LoginState.None -> "входа клетки ещё нет — компьютер сделает его сам из своего входа, или войдите здесь"
            LoginState.Ok -> "вход выполнен"
            LoginState.SignInAgain -> "вход больше не действует — войдите заново"
            LoginState.NotRenewed -> "вход не удалось продлить: компьютер не достучался до сервиса, попробует снова сам"
        }
        return "$title: $state"
    }

    /** Подпись после входа: [restarted] — ассистент уже перезапускается. */
    fun afterSignIn(restarted: Boolean): String =
        if (restarted) "Ассистент перезапускается и продолжит в клетке на этом входе."
        else "Ассистент перейдёт на этот вход, когда закончит ответ: перезапустите чат в его настройках."

    /**
     * After the cage on [machine] signed in to [agentId]: the assistant of [session] runs on that
     * agent and is idle on an online machine, so it is restarted onto the new login at once.
     */
    suspend fun afterSignIn(client: HappierClient, machine: MachineInfo?, agentId: String, session: SessionInfo): String {
        // Short-circuit: restartSession is called only when the machine is active, the session
        // runs the same agent kind and canRestart allows it. A thrown restart counts as not
        // restarted, so the "after the answer" caption is shown instead.
        val restarted = machine?.active == true && session.agent == AgentKind.of(agentId) &&
            AssistantMemorySettings.canRestart(session) && runCatching { client.restartSession(session.id) }.isSuccess
        return afterSignIn(restarted)
    }

    /** Предупреждение клетки по-русски, если оно знакомо; иначе как пришло. */
    fun warningText(warning: String): String = when {
        // Matched anywhere in the warning, while the swap case below must start the warning;
        // unknown warnings pass through unchanged.
        warning.contains("groups not served") ->
            "группы в клетке не обслуживаются: у клеток нет ограничителей cgroup"
        warning.startsWith("no swap") ->
            "на компьютере нет свопа: при нехватке памяти ход прервётся раньше"
        else -> warning
    }

    /** Все предупреждения клетки одной строкой; нет предупреждений — null. */
    fun warningsLine(status: Status?): String? {
        // Null status and an empty list both give null, so the caller shows no line. Two warnings
        // "no swap" and "x" give "Учтите: на компьютере нет свопа…; x".
        if (status == null) return null
        // Each warning is translated separately through warningText before joining with "; ".
        val ws = status.warnings
        if (ws.isEmpty()) return null
        return "Учтите: " + ws.joinToString("; ") { warningText(it) }
    }

    /**
     * Строка состояния клетки. Только когда компьютер в сети и клетка включена,
     * иначе null. [login] — состояние входа клетки.
     */
    fun statusLine(status: Status?, online: Boolean, login: LoginState? = null): String? =
        if (!online || status == null || !status.on) null
        else if (status.state == "ready" && login == LoginState.SignInAgain)
            "Ходы не выполняются: вход клетки больше не действует — нажмите «Войти заново» ниже"
        else if (status.state == "ready" && login == LoginState.NotRenewed)
            "Клетка работает, но вход не удалось продлить: компьютер не достучался до сервиса — попробует снова сам"
        else if (status.state == "ready") "Клетка работает"
        else if (status.reason == "self-test not run yet") "Перед первым ходом компьютер проверит клетку"
        else status.reason?.let { "Ходы не выполняются: ${reasonText(it)}. Вне клетки ничего не запускается — устраните причину" }
}
