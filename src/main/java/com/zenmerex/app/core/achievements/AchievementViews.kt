package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.text.ruPlural
import java.time.Instant
import java.time.ZoneId

/**
 * Сборка [AchievementView], их порядок и группировка, подписи и даты.
 */
object AchievementViews {

    /** Все достижения разом, каждое с признаком «получено или нет» и прогрессом. */
    fun of(
        state: AchievementState,
        facts: Map<String, AchievementFacts.Fact>,
    ): List<AchievementView> =
        AchievementCatalog.all.map { a ->
            AchievementView(
                a = a,
                earned = state.earned[a.id],
                progress = facts[a.fact]?.progress ?: 0,
            )
        }

    /**
     * Полученные (новые сверху), затем начатые по доле прогресса, затем остальные
     * открытые, в конце скрытые.
     */
    fun ordered(list: List<AchievementView>): List<AchievementView> {
        // Earned is non-null whenever got is true.
        val got = list.filter { it.got }.sortedByDescending { it.earned!!.at }
        val going = list.filter { !it.got && !it.hidden && it.a.countable && it.progress > 0 }
            .sortedByDescending { it.progress.toFloat() / it.a.goal }
        // Covers open items with zero progress and items that are not countable.
        val rest = list.filter { !it.got && !it.hidden && it !in going }
        // Hidden implies not got, so these never overlap the got list.
        val secret = list.filter { it.hidden }
        return got + going + rest + secret
    }

    /** Группа → её карточки в порядке [ordered]. Пустые группы убираем. */
    fun grouped(list: List<AchievementView>): List<Pair<AchievementGroup, List<AchievementView>>> =
        AchievementGroup.entries.map { g ->
            g to ordered(list.filter { it.a.section.group == g })
        }.filter { it.second.isNotEmpty() }

    /** Самые новые полученные, не больше [n]. */
    fun latest(list: List<AchievementView>, n: Int): List<AchievementView> =
        list.filter { it.got }.sortedByDescending { it.earned!!.at }.take(n)

    // ─── подписи и даты ───

    private val months = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    fun day(ms: Long, now: Long): String {
        val d = AchievementFacts.dayOf(ms)
        val today = AchievementFacts.dayOf(now)
        // Counts calendar days from dayOf, not 24-hour spans. A future time gives a negative value
        // and falls through to the date form.
        val l = today.toEpochDay() - d.toEpochDay()
        return when {
            l == 0L -> "сегодня"
            l == 1L -> "вчера"
            else -> {
                val m = months[d.monthValue - 1]
                // The year is appended only for dates outside the current year.
                if (d.year == today.year) "${d.dayOfMonth} $m" else "${d.dayOfMonth} $m ${d.year}"
            }
        }
    }

    fun fullDay(ms: Long): String =
        AchievementFacts.dayOf(ms).let { "${it.dayOfMonth} ${months[it.monthValue - 1]} ${it.year}" }

    fun time(ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
        // Zero-padded, so 9:05 becomes "09:05".
        return t.hour.toString().padStart(2, '0') + ":" + t.minute.toString().padStart(2, '0')
    }

    /** Подпись под названием — дата, «секретное», «2 из 4» или «ещё нет». */
    fun caption(v: AchievementView, now: Long): String = when {
        v.got -> day(v.earned!!.at, now)
        v.hidden -> "секретное"
        // Capped at the goal, so progress 5 with goal 4 shows "4 из 4".
        v.a.countable && v.progress > 0 -> "${v.progress.coerceAtMost(v.a.goal)} из ${v.a.goal}"
        else -> "ещё нет"
    }

    /** Под заголовком: «последнее — сегодня» или пусто, если ещё ничего не получено. */
    fun lastLine(list: List<AchievementView>, now: Long): String? =
        latest(list, 1).firstOrNull()?.let { "последнее — ${day(it.earned!!.at, now)}" }

    fun word(n: Int) = ruPlural(n, "достижение", "достижения", "достижений")
}
