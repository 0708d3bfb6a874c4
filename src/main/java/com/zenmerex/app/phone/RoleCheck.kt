package com.zenmerex.app.phone

import java.util.Calendar
import java.util.TimeZone

/**
 * Логика проверки роли: расчёт будильника, вердикт по снимкам и строка отчёта.
 */
object RoleCheck {

    const val DELAY_MS = 15_000L

    /** Если проверка пришла позже запуска больше чем на это время, результат считается непроверенным. */
    const val LATE_MS = 20_000L

    const val VERIFY_MS = 5_000L

    const val ALARM_LABEL = "ZenmeRex: проверка роли"

    data class Alarm(val hour: Int, val minute: Int, val at: Long) {
        val hhmm: String get() = "%02d:%02d".format(hour, minute)
    }

    /**
     * Ближайшая целая минута (с нулевыми секундами) не раньше чем через две минуты от [now].
     */
    fun alarmFor(now: Long, zone: TimeZone): Alarm {
        val cal = Calendar.getInstance(zone)
        cal.timeInMillis = now + 120_000L
        // Rounds up to the next whole minute, but a time already on :00.000 stays. Example: now
        // 10:00:30 plus two minutes is 10:02:30, which becomes 10:03:00.
        if (cal.get(Calendar.SECOND) != 0 || cal.get(Calendar.MILLISECOND) != 0) cal.add(Calendar.MINUTE, 1)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return Alarm(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.timeInMillis)
    }

    sealed interface Outcome {
        data object Visible : Outcome

        /** На телефоне нет «Часов», которые ставят будильник. */
        data object NoClock : Outcome
        data class Set(val alarm: Alarm) : Outcome
        data class NotSet(val alarm: Alarm) : Outcome
        data class AlreadyThere(val alarm: Alarm) : Outcome
        data class Earlier(val alarm: Alarm, val earlier: String) : Outcome

        /** Проверка пришла слишком поздно, чтобы судить по снимку. */
        data class Unverified(val alarm: Alarm) : Outcome
    }

    /**
     * Вердикт по ближайшему будильнику до проверки ([before]) и после неё ([after]).
     * Проверка считается поздней, если [checkedAt] не раньше минуты будильника или
     * прошло больше [LATE_MS] от [launchedAt].
     */
    fun outcome(alarm: Alarm, before: Long?, after: Long?, zone: TimeZone,
                checkedAt: Long? = null, launchedAt: Long? = null): Outcome {
        // Late if the check came at or after the alarm minute, or more than LATE_MS (20 s) after
        // launch. Example: launched at 0, checked at 25 000 gives late.
        val late = checkedAt != null && (checkedAt >= alarm.at ||
            (launchedAt != null && checkedAt - launchedAt > LATE_MS))
        return when {
            // Order matters. An alarm already present before the check makes the result
            // meaningless, so it wins over Set. A visible new alarm counts as Set even when the
            // check was late.
            atMinute(alarm, before) -> Outcome.AlreadyThere(alarm)
            atMinute(alarm, after) -> Outcome.Set(alarm)
            late -> Outcome.Unverified(alarm)
            // The next alarm rings before ours, so the new one cannot be seen behind it.
            after != null && after < alarm.at -> {
                val c = Calendar.getInstance(zone)
                c.timeInMillis = after
                Outcome.Earlier(alarm, "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)))
            }
            else -> Outcome.NotSet(alarm)
        }
    }

    /**
     * Half-open range [at, at + 60 s), covering the whole alarm minute.
     */
    private fun atMinute(alarm: Alarm, t: Long?): Boolean =
        t != null && t >= alarm.at && t < alarm.at + 60_000L

    data class Facts(val time: String, val assistant: Boolean, val overlay: Boolean)

    /** Строка отчёта: факты о телефоне и вердикт проверки. */
    fun line(facts: Facts, outcome: Outcome): String {
        /**
         * The " · " separators and the "ассистент: ZenmeRex" fragment are what probeOfLine looks
         * for.
         */
        val head = "${facts.time} · ассистент: ${if (facts.assistant) "ZenmeRex" else "другое приложение"} · поверх окон: ${if (facts.overlay) "да" else "нет"} — "
        val tail = when (outcome) {
            Outcome.Visible -> "ZenmeRex был на экране. Нажмите «Проверить» и сразу сверните приложение"
            Outcome.NoClock -> "на телефоне нет «Часов», которые ставят будильник"
            is Outcome.Set -> "будильник на ${outcome.alarm.hhmm} поставлен: телефон разрешает ZenmeRex открывать экраны из фона"
            is Outcome.NotSet -> "будильник на ${outcome.alarm.hhmm} не появился. Если и «Часы» не открылись — телефон не дал ZenmeRex открыть их из фона"
            is Outcome.AlreadyThere -> "будильник на ${outcome.alarm.hhmm} уже стоял, проверка не показательна — повторите через минуту"
            is Outcome.Earlier -> "раньше звонит будильник на ${outcome.earlier}, за ним новый на ${outcome.alarm.hhmm} не виден — удалите его в «Часах» и повторите"
            is Outcome.Unverified -> "ZenmeRex проверил будильник на ${outcome.alarm.hhmm} слишком поздно — повторите и не открывайте ZenmeRex 20 секунд"
        }
        return head + tail
    }

    /**
     * Разрешены ли запуски из фона. Явный ответ [allowed] важнее; иначе решает самотест
     * [probe]: у известных производителей нужен подтверждённый успех, у прочих — достаточно
     * отсутствия провала.
     */
    fun backgroundOk(vendor: Vendor, allowed: Boolean?, probe: Boolean?): Boolean =
        allowed ?: if (vendor != Vendor.Other) (probe == true) else (probe != false)

    /**
     * Достаёт результат самотеста из строки [line]. null — строки нет, она не о ZenmeRex
     * или в ней нет вердикта.
     */
    fun probeOfLine(line: String?): Boolean? {
        // Matches the text that line() builds: the head for facts.assistant = true and the tails
        // of Set and NotSet. Changing those phrases there breaks this parsing.
        if (line?.contains("ассистент: ZenmeRex ·") != true) return null
        return when {
            line.contains("поставлен: телефон разрешает") -> true
            line.contains("не появился") -> false
            else -> null
        }
    }

    enum class Vendor { Xiaomi, ColorOs, Other }
}
