package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Строки выбора аккаунта для агента: подпись, план, запас лимита и проблема
 * по каждому аккаунту.
 */
object AccountChoices {

    /** Строка выбора, уже разложенная для показа. */
    data class Item(
        val choice: ConnectedAccounts.Choice,
        val title: String,
        val line: String?,
        val problem: Problem? = null,
        /** Строка про сохранённый аккаунт, который надо внести заново, а не выбор. */
        val signIn: ConnectedAccount? = null,
        /** Строка входа на этом компьютере. */
        val computer: Boolean = false,
    )

    /** Вход на этом компьютере: имя аккаунта и признак, выполнен ли вход. */
    data class NativeLogin(val account: String?, val signedIn: Boolean?)

    /**
     * Собрать строки.
     *
     * [current] — текущий выбор: если это аккаунт, совпавший со входом на компьютере,
     * строка компьютера выбирает именно его.
     *
     * [subjects] — id аккаунтов из чтений провайдера по ключу каждой строки выбора.
     */
    fun items(
        state: ConnectedAccounts.State,
        agentId: String,
        usage: Map<String, ProviderUsage>,
        login: NativeLogin? = null,
        nativeUsage: ProviderUsage? = null,
        problems: Map<String, Problem> = emptyMap(),
        current: ConnectedAccounts.Choice? = null,
        subjects: Map<String, Set<String>> = emptyMap(),
        now: Long = System.currentTimeMillis(),
    ): List<Item> {
        /**
         * Sandbox and watch-only accounts are left out everywhere: rows, title counts and the
         * computer match.
         */
        val accounts = state.forAgent(agentId)
            .filterNot { ConnectedAccounts.isSandboxLogin(it.profileId) || it.watchOnly }
        val nativeSubjects = subjects[ConnectedAccounts.choiceKey(ConnectedAccounts.Choice.Native)].orEmpty()
        val same = accounts.firstOrNull {
            // Only accounts that canRun may stand in for the computer login. The first match wins,
            // and later matches keep their own rows.
            it.canRun && sameAccount(
                it,
                setOfNotNull(usage[it.key]?.accountSubjectId) + subjects[it.key].orEmpty(),
                login,
                nativeSubjects,
            )
        }
        /**
         * The count covers only the filtered accounts, so hidden ones never force a suffix.
         */
        val titles = accounts.groupingBy { it.title.lowercase() }.eachCount()

        val out = mutableListOf<Item>()
        for (choice in state.choices(agentId)) when (choice) {
            is ConnectedAccounts.Choice.Group -> out += Item(
                choice,
                "Любой с запасом лимита",
                "Переключается по лимиту между аккаунтами подписки",
            )
            ConnectedAccounts.Choice.Native -> {
                // The computer row selects the matched saved account only while that account is
                // the current choice. Otherwise it selects Native, so the current choice is not
                // switched just because the accounts matched.
                val pick = if (same != null && current == same.choice) same.choice else choice
                // A reading taken from the computer login wins over the matched account's own
                // reading.
                val reading = nativeUsage ?: same?.let { usage[it.key] }
                // Problem precedence: one reported for Native, then one for the matched account,
                // then a missing sign-in. signedIn == null adds no problem.
                val problem = problems[ConnectedAccounts.choiceKey(ConnectedAccounts.Choice.Native)]
                    ?: same?.let { problems[ConnectedAccounts.choiceKey(it.choice)] }
                    ?: (if (login?.signedIn == false) Problem.NeedsSignIn else null)
                // Имя совпавшего сохранённого аккаунта, иначе логин с компьютера.
                val s = same?.let { titleOf(titles, it) }
                    ?: login?.account
                    ?: "Вход на компьютере"
                val plan = planTitle(reading?.plan) ?: same?.let { kindOf(it) }
                val s2 = line(listOfNotNull(plan, "вход этого компьютера"), reading, problem, now)
                out += Item(pick, s, s2, problem, computer = true)
            }
            is ConnectedAccounts.Choice.Profile -> {
                // A choice whose account is no longer found gets no row.
                val a = state.find(choice.service.id, choice.profileId) ?: continue
                if (a == same) continue // уже показан строкой входа на компьютере
                val problem = problems[ConnectedAccounts.choiceKey(choice)]
                val s = titleOf(titles, a)
                val plan = planTitle(usage[a.key]?.plan) ?: kindOf(a)
                val s3 = line(
                    listOfNotNull(a.email?.takeIf { a.label != null }, plan),
                    usage[a.key], problem, now,
                )
                out += Item(choice, s, s3, problem)
            }
        }
        // Сохранённые аккаунты, в которые надо войти заново.
        for (a in accounts.filter { it.needsSignIn && it != same }) {
            val s = titleOf(titles, a)
            val s2 = line(
                listOfNotNull(a.email?.takeIf { a.label != null }, kindOf(a)),
                null, Problem.NeedsSignIn, now,
            )
            // This row has no reading, because only re-entry is offered for it.
            out += Item(a.choice, s, s2, Problem.NeedsSignIn, signIn = a)
        }
        return out
    }

    /** «max_20x» → «Max 20x», «pro» → «Pro». */
    fun planTitle(raw: String?): String? {
        val p = raw?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        // Because find is used, "max_5x", "max 5x", "max5x" and even "max_5x_plan" all become "Max
        // 5x".
        Regex("max[_ ]?(\\d+)x").find(p)?.let { return "Max ${it.groupValues[1]}x" }
        return when (p) {
            "pro" -> "Pro"
            "max" -> "Max"
            "team" -> "Team"
            "enterprise" -> "Enterprise"
            "plus" -> "Plus"
            "free" -> "Бесплатный"
            else -> raw.trim().replaceFirstChar { it.uppercase() }
        }
    }

    private fun kindOf(a: ConnectedAccount): String = when {
        // Token sign-ins of subscription services are labelled separately from ordinary
        // subscription logins.
        a.service.subscription && a.kind == "token" -> "${a.service.kindTitle} · вход без лимитов"
        a.service.subscription -> a.service.kindTitle
        else -> "ключ API ${if (a.service == AccountService.anthropic) "Anthropic" else "OpenAI"}"
    }

    /**
     * Тот ли это аккаунт, что вошёл на компьютере: совпал e-mail входа или
     * id из чтений аккаунта ([its]) встречается среди id входа на компьютере.
     * Только для аккаунтов подписки.
     */
    fun sameAccount(
        a: ConnectedAccount,
        its: Set<String>,
        login: NativeLogin?,
        nativeSubjects: Set<String>,
    ): Boolean {
        // API-key accounts never match the computer login.
        if (!a.service.subscription) return false
        // Имя входа считается e-mail, только если в нём есть «@».
        val email = login?.account?.trim()?.lowercase()?.takeIf { it.contains('@') }
        if (email != null) {
            if (a.email?.trim()?.lowercase() == email) return true
            // не сошлось — проверяем по id из чтений
        }
        // This is the fallback when the e-mail is absent or differs. If either set is empty, the
        // result is false.
        return its.any { it in nativeSubjects }
    }

    /** id аккаунтов из чтений провайдера по ключу каждой строки выбора. */
    fun subjectsOf(
        sessions: Collection<SessionInfo>,
        state: ConnectedAccounts.State,
        agentId: String,
        machineId: String?,
        usageOf: (SessionInfo) -> ProviderUsage?,
    ): Map<String, Set<String>> {
        // Sets drop repeated ids from several sessions on one account.
        val out = HashMap<String, MutableSet<String>>()
        for (s in sessions) {
            if (s.agent?.id != agentId) continue
            val subject = usageOf(s)?.accountSubjectId ?: continue
            val account = ConnectedAccounts.accountOfSession(state, s.metadata)
            // A session maps to a choice by its saved account, then by its metadata, and otherwise
            // to Native.
            val choice = account?.choice
                ?: ConnectedAccounts.choiceOfSession(s.metadata)
                ?: ConnectedAccounts.Choice.Native
            // Вход на компьютере учитываем только по сессиям этой машины.
            if (choice == ConnectedAccounts.Choice.Native && s.machineId != machineId) continue
            out.getOrPut(ConnectedAccounts.choiceKey(choice)) { HashSet() }.add(subject)
        }
        return out
    }

    /** Что не так с аккаунтом; [words] — подпись в строке. */
    enum class Problem(val words: String) {
        NeedsSignIn("нужен вход заново"),
        NoCredits("нет кредитов"),
        Blocked("заблокирован"),
    }

    /** Самая свежая проблема по каждой строке выбора — из текущих сбоев сессий. */
    fun problemsOf(
        sessions: Collection<SessionInfo>,
        state: ConnectedAccounts.State,
        agentId: String,
        machineId: String?,
    ): Map<String, Problem> {
        val found = HashMap<String, Pair<Long, Problem>>()
        for (s in sessions) {
            if (s.agent?.id != agentId) continue
            val issue = s.currentRuntimeIssue ?: continue
            val problem = problemOf(
                source = issue["source"]?.str,
                code = issue["code"]?.str,
                text = issue["sanitizedPreview"]?.str,
            ) ?: continue
            val account = ConnectedAccounts.accountOfSession(state, s.metadata)
            val choice = account?.choice
                ?: ConnectedAccounts.choiceOfSession(s.metadata)
                ?: ConnectedAccounts.Choice.Native
            if (choice == ConnectedAccounts.Choice.Native && s.machineId != machineId) continue
            val key = ConnectedAccounts.choiceKey(choice)
            // Аккаунт расходуют несколько сессий — важен самый свежий сбой,
            // а не тот, что попался в списке последним.
            val at = issue["occurredAt"]?.long ?: 0L
            // A key not yet seen compares against Long.MIN_VALUE, so even an issue without
            // occurredAt (counted as 0) is stored. The comparison is strict, so on equal times the
            // issue met first stays.
            if ((found[key]?.first ?: Long.MIN_VALUE) < at) found[key] = at to problem
        }
        return found.mapValues { it.value.second }
    }

    /** Источники, за которыми вправду стоит сбой провайдера. А не наш диагноз. */
    private val PROVIDER_SOURCES = setOf(
        "provider_status_error", "provider_session_error", "provider_process_exit",
        "auth_error", "usage_limit", "unknown",
    )

    /** Проблема аккаунта по источнику, коду и тексту сбоя; null — не про аккаунт. */
    fun problemOf(source: String?, code: String?, text: String?): Problem? {
        // Сбои из других источников к аккаунту не относятся.
        if (source != null && source !in PROVIDER_SOURCES) return null
        val t = listOfNotNull(code, text).joinToString(" ").lowercase()
        return when {
            "credit balance is too low" in t || "credit_balance_too_low" in t
                || "insufficient_quota" in t || "billing_hard_limit_reached" in t ->
                Problem.NoCredits
            "pending verification" in t || "verification portal" in t ||
                "organization has been disabled" in t || "organization is disabled" in t ||
                "account has been disabled" in t || "account_deactivated" in t ||
                "has been suspended" in t -> Problem.Blocked
            "invalid x-api-key" in t || "invalid_api_key" in t ||
                "oauth token has expired" in t || "please run /login" in t ||
                (source == "auth_error" && ("401" in t || "expired" in t)) -> Problem.NeedsSignIn
            else -> null
        }
    }

    private fun titleOf(titles: Map<String, Int>, a: ConnectedAccount): String {
        // Titles are counted case-insensitively. Two accounts titled "Work" and "work" get
        // suffixes from their profileId, such as "Work · 9f3c".
        if ((titles[a.title.lowercase()] ?: 0) > 1) return "${a.title} · ${a.profileId.takeLast(4)}"
        return a.title
    }

    /**
     * A reading of 100 % or more gives "лимит до 18:00", or just "лимит" without resetAt. Lower
     * values are truncated, so 87.9 becomes "5h: 87 %" for a window titled "5h".
     */
    private fun line(
        parts: List<String>, reading: ProviderUsage?, problem: Problem?, now: Long,
    ): String? {
        // Проблема важнее запаса лимита; устаревшее чтение не показываем.
        val words = problem?.words
            ?: reading?.takeUnless { it.outdated(now) }?.worst(now)?.let { w ->
                w.usedPct?.let { used ->
                    if (used >= 100.0) "лимит" + w.resetAt?.let { " до ${clock(it)}" }.orEmpty()
                    else "${w.title}: ${used.toInt()} %"
                }
            }
        // With no parts and no words, the line is null rather than "".
        return (parts + listOfNotNull(words)).joinToString(" · ").ifEmpty { null }
    }

    /** Время в виде «18:00». */
    private fun clock(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale("ru")).format(Date(ms))
}
