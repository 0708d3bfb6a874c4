package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.QuotaMeter
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.core.neural.NodeNeural
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Карточки лимитов. Карточка — провайдер + подписка, а не физическое место:
 * один аккаунт на двух компьютерах — одна карточка, машины списком.
 */
object LimitCards {
    enum class Kind { ComputerLogin, Account, Key }

    data class Card(
        val agentId: String,
        val kind: Kind,
        val title: String,
        val plan: String?,
        val usage: ProviderUsage?,
        val machines: List<String>,
        val account: ConnectedAccount? = null,
    )

    /** Карточки агента: входы на компьютерах, сгруппированные по подписке, и подключённые аккаунты. */
    fun build(
        agentId: String,
        machines: Collection<MachineInfo>,
        direct: (String) -> ProviderUsage?,
        accounts: List<ConnectedAccount>,
        accountUsage: Map<String, ProviderUsage>,
    ): List<Card> {
        val active = machines.filter { !it.revoked }
        val readings = active.mapNotNull { m -> direct(m.id)?.let { m.id to it } }
        val groups = mutableListOf<MutableList<Pair<String, ProviderUsage>>>()
        /**
         * Newest readings go first, so each group's first element, the one later readings are
         * compared against, is its freshest. Matching is only against that first element, not
         * every member.
         */
        for (r in readings.sortedByDescending { it.second.fetchedAt }) {
            val g = groups.firstOrNull { sameSubscription(it.first().second, r.second) }
            if (g != null) g.add(r) else groups.add(mutableListOf(r))
        }
        val cards = mutableListOf<Card>()
        for (g in groups) {
            // The card's plan and usage come from the freshest reading in the group.
            val b = g.maxBy { it.second.fetchedAt }.second
            cards += Card(agentId, Kind.ComputerLogin, providerTitle(agentId), b.plan, b, g.map { it.first })
        }
        // Машины есть, но ни одна не прислала чтение, и аккаунтов нет —
        // показываем пустую карточку входа.
        val unread = active.map { it.id }.filter { id -> readings.none { it.first == id } }
        /**
         * The empty login card appears only when no active machine sent a reading and there are no
         * accounts. It lists no machines, so unread() still reports all of them.
         */
        if (groups.isEmpty() && unread.isNotEmpty() && accounts.isEmpty()) {
            cards += Card(agentId, Kind.ComputerLogin, providerTitle(agentId), null, null, emptyList())
        }
        /**
         * Counts include sandbox logins, so a hidden sandbox account with the same title still
         * makes the visible one take the suffix.
         */
        val titles = accounts.groupingBy { it.title }.eachCount()
        for (a in accounts.filterNot { ConnectedAccounts.isSandboxLogin(it.profileId) }) {
            val disclosedTitle =
                if ((titles[a.title] ?: 0) > 1) "${a.title} \u00b7 ${a.profileId.takeLast(4)}" else a.title
            // Subscriptions and services that cannot be added by hand are accounts. Everything
            // else is a key.
            val kind = if (a.service.subscription || !a.service.addable) Kind.Account else Kind.Key
            val u = accountUsage[a.key]
            // Account cards are not tied to one machine, so they list every active machine.
            cards += Card(agentId, kind, disclosedTitle, u?.plan, u, active.map { it.id }, a)
        }
        return cards
    }

    /**
     * Собственное чтение машины: с источником «machine», иначе единственное
     * чтение аккаунта, которого нет среди добавленных.
     */
    fun ownReading(onMachine: List<ProviderUsage>, added: Set<String>): ProviderUsage? =
        onMachine.firstOrNull { it.source == "machine" }
            ?: onMachine.filter { it.accountSubjectId?.let { id -> id !in added } ?: false }
                .singleOrNull()

    fun unread(cards: List<Card>, machines: Collection<MachineInfo>): List<MachineInfo> {
        // Only login cards mark a machine as read. Account cards listing every machine do not
        // count.
        val done = cards.filter { it.kind == Kind.ComputerLogin }.flatMap { it.machines }.toSet()
        return machines.filter { !it.revoked && it.id !in done }
    }

    /**
     * Одна ли подписка у двух чтений: тот же провайдер и тариф, тот же субъект
     * аккаунта, а без него — те же окна с близкими процентами и сбросами.
     */
    fun sameSubscription(a: ProviderUsage, b: ProviderUsage): Boolean {
        if (a.providerId != b.providerId || a.plan != b.plan) return false
        // When both readings carry a subject, it alone decides. If only one carries it, the meters
        // are compared instead.
        if (a.accountSubjectId != null && b.accountSubjectId != null) {
            return a.accountSubjectId == b.accountSubjectId
        }
        val byA = a.meters.associateBy { it.id }
        val byB = b.meters.associateBy { it.id }
        // Meter ids must match exactly. Readings with no meters never match.
        if (byA.keys != byB.keys || byA.isEmpty()) return false
        var resetsCompared = 0
        for ((id, x) in byA) {
            val y = byB.getValue(id)
            // Проценты расходятся больше чем на 3 пункта — другой вход.
            if (x.usedPct != null && y.usedPct != null &&
                kotlin.math.abs(x.usedPct - y.usedPct) > 3.0
            ) {
                return false
            }
            if (x.resetAt != null && y.resetAt != null) {
                // Resets may differ by at most 10 minutes (600000 ms).
                if (kotlin.math.abs(x.resetAt - y.resetAt) > 10 * 60 * 1000L) return false
                resetsCompared++
            }
        }
        // Close percentages alone never prove one subscription. At least one pair of resets must
        // have been compared.
        return resetsCompared > 0
    }

    data class Window(
        val title: String,
        val usedPct: Double?,
        val resetAt: Long?,
        val reset: Boolean,
        /** id окна; на него ссылается laneOf других окон. */
        val id: String = "",
        /** Полосы моделей, чья доля считается от этого окна. */
        val lanes: List<Lane> = emptyList(),
        /** Доля остальных моделей окна, если у всех полос есть доля. */
        val others: Double? = null,
        /** id окна, долю которого расходует это окно. */
        val laneOf: String? = null,
    )

    /** Родительный падеж окна для подписи: «недели» для недельного, иначе «окна «…»». */
    fun ofWindow(title: String): String =
        if (title.startsWith("Неделя")) "недели" else "окна «$title»"

    /** «N % окна «…»» с допуском « из M», если он известен. */
    fun shareText(sharePct: Double?, allowancePct: Double?, ofTitle: String): String? =
        sharePct?.let { "${it.toInt()} % ${ofWindow(ofTitle)}${allowancePct?.let { a -> " из ${a.toInt()}" } ?: ""}" }

    fun laneText(lane: Lane, of: Window): String {
        val own = lane.lanePct?.let { "${it.toInt()} % своей полосы" }
        val across = shareText(lane.sharePct, lane.allowancePct, of.title)
        val parts = listOfNotNull(own, across)
        return lane.name + if (parts.isEmpty()) "" else " — ${parts.joinToString(" · ")}"
    }

    fun othersText(pct: Double, of: Window): String =
        "Остальные модели — ${pct.toInt()} % ${ofWindow(of.title)}"

    /** Устарело ли чтение к моменту now. */
    fun old(u: ProviderUsage, now: Long = System.currentTimeMillis()): Boolean =
        u.outdated(now)

    fun providerTitle(agentId: String): String =
        NeuralCatalog.agentTitle(agentId)

    fun name(card: Card): String =
        when (card.kind) {
            // A login card is named by its plan, e.g. "pro" becomes "Pro", falling back to the
            // provider title.
            Kind.ComputerLogin -> card.plan?.replaceFirstChar { it.uppercase() } ?: card.title
            else -> card.title
        }

    // ---- Сервисы API-ключей -------------------------------------------

    /** Одно чтение расхода сервиса в своей валюте. */
    data class ServiceReading(
        val currency: String,
        val remaining: Double?,
        val used: Double?,
        val limit: Double?,
    )

    /** Чтения из JSON-массива; записи без строковой валюты пропускаются. */
    fun readings(json: JsonElement?): List<ServiceReading> =
        ((json as? JsonArray) ?: emptyList()).mapNotNull { r ->
            val o = r as? JsonObject ?: return@mapNotNull null
            fun n(k: String): Double? =
                (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
            val currency = (o["currency"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: return@mapNotNull null
            ServiceReading(currency, n("remaining"), n("used"), n("limit"))
        }

    /**
     * «Потрачено X из Y · осталось Z» по тем полям, что есть в чтении;
     * чтения без чисел пропускаются, null — если сказать нечего.
     */
    fun usageWords(readings: List<ServiceReading>): String? =
        readings.mapNotNull { r ->
            when {
                // Branches go from most to least complete. A reading with only a limit says
                // nothing and is dropped.
                r.used != null && r.limit != null -> {
                    val left = r.remaining?.let { " · осталось ${r.moneyText(it)}" } ?: ""
                    "Потрачено ${r.moneyText(r.used)} из ${r.moneyText(r.limit)}$left"
                }
                r.used != null -> "Потрачено ${r.moneyText(r.used)}" +
                    (r.remaining?.let { " · осталось ${r.moneyText(it)}" } ?: "")
                r.remaining != null -> "Осталось ${r.moneyText(r.remaining)}"
                else -> null
            }
        }.takeIf { it.isNotEmpty() }?.joinToString("; ")

    private fun ServiceReading.moneyText(v: Double): String =
        "${formatAmount(v)} ${if (currency == "USD") "$" else currency}"

    /** Сумма с двумя знаками после запятой: 387,98. */
    internal fun formatAmount(v: Double): String {
        // Rounds to whole cents: 387.976 becomes 38798 and prints as "387,98".
        val cents = kotlin.math.round(v * 100).toLong()
        // abs keeps the tail positive when the remainder is negative.
        val tail = kotlin.math.abs(cents % 100).toString().padStart(2, '0')
        return "${cents / 100},$tail"
    }

    /** Сервис, у которого на машинах есть ключ или адрес. */
    data class ServiceCard(
        val key: String,
        val name: String,
        val local: Boolean,
        /** Машины, где у сервиса есть ключ или адрес. */
        val machines: List<String>,
        /** Куда идти за лимитом и ключом. */
        val url: String?,
        /** Машины, читающие расход сервиса по ключу. */
        val readers: List<String> = emptyList(),
    )

    fun serviceCards(nodes: Map<String, NodeNeural>): List<ServiceCard> {
        val placed = linkedMapOf<String, MutableList<String>>()
        val known = hashMapOf<String, NodeNeural.NodeProvider>()
        val readers = hashMapOf<String, MutableList<String>>()
        nodes.forEach { (machine, n) ->
            for (p in n.providers) {
                if (!p.hasKey && !p.hasAddress) continue
                placed.getOrPut(p.key) { mutableListOf() }.add(machine)
                // Читатель — машина, где сервис читает расход и есть ключ.
                if (p.usage && p.hasKey) readers.getOrPut(p.key) { mutableListOf() }.add(machine)
                // The first machine that reports a service supplies its name, kind and key URL.
                if (p.key !in known) known[p.key] = p
            }
        }
        return placed.map { (key, machines) ->
            val p = known.getValue(key)
            // The catalog's website wins over the URL reported by the machine.
            val url = NeuralCatalog.provider(key)?.websiteUrl ?: p.keyUrl
            // distinct() covers a machine that lists the same service more than once.
            ServiceCard(key, p.name, p.kind == "local", machines.distinct(), url, readers[key].orEmpty().distinct())
        }.sortedBy { it.name.lowercase() }
    }

    /**
     * A window whose reset time is at or before now has rolled over. A missing reset time never
     * counts as reset.
     */
    private fun isReset(now: Long, m: QuotaMeter): Boolean =
        m.resetAt?.let { it <= now } ?: false

    // ---- Окна лимита -------------------------------------------------

    data class Lane(val name: String, val lanePct: Double?, val sharePct: Double?, val allowancePct: Double?)

    fun windows(u: ProviderUsage, now: Long = System.currentTimeMillis()): List<Window> {
        val ids = u.meters.map { it.id }.toSet()
        return u.meters.map { m ->
            val reset = isReset(now, m)
            // A rolled-over window shows no percentage and no lanes.
            val lanes = if (reset) emptyList() else u.meters
                .filter { it.share?.of == m.id && it.id != m.id }
                .map { l -> Lane(l.model ?: l.title, l.usedPct.takeIf { !isReset(now, l) }, l.share?.usedPct, l.share?.allowancePct) }
            // «Остальные» — только когда у каждой полосы есть доля окна;
            // иначе разность была бы неверной.
            val others = if (m.usedPct != null && !reset && lanes.isNotEmpty() && lanes.all { it.sharePct != null }) {
                (m.usedPct - lanes.sumOf { it.sharePct!! }).coerceAtLeast(0.0)
            } else null
            // A window points at another only if that window is in this reading and is not itself.
            val laneOf = m.share?.of?.takeIf { it in ids && it != m.id }
            Window(m.title, m.usedPct.takeIf { !reset }, m.resetAt, reset, m.id, lanes, others, laneOf)
        }
    }
}
