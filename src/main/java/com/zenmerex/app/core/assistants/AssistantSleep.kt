package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonElement

/**
 * Сон ассистента, который бэк хранит в `metadata` сессии под ключом [KEY].
 */
object AssistantSleep {
    const val KEY = "homeagentSleepV1"

    /** Интервал сна: начало, ожидаемое пробуждение и срок действия. */
    data class Sleep(
        val since: Long,
        /** Ожидаемое время пробуждения. */
        val wakeAt: Long,
        /** После этого момента сон считается истёкшим. */
        val expiresAt: Long,
    )

    /** Действующий сон ассистента или `null`, если его нет или он истёк. */
    fun of(s: SessionInfo, now: Long): Sleep? {
        /**
         * Non-assistant sessions never report sleep, whatever their metadata holds.
         */
        if (!Assistants.isAssistant(s)) return null
        val r = (s.metadata as JsonElement?)[KEY]
        /**
         * If any of the three fields reads as null, there is no sleep at all.
         */
        val since = r["since"].getLong() ?: return null
        val wakeAt = r["wakeAt"].getLong() ?: return null
        val expiresAt = r["expiresAt"].getLong() ?: return null
        val sleep = Sleep(since, wakeAt, expiresAt)
        /**
         * Expiry is exclusive: with expiresAt 1000, now 999 returns the sleep and now 1000 returns
         * null.
         */
        return sleep.takeIf { now < it.expiresAt }
    }

    /** Время в формате `HH:mm` с русской локалью. */
    private fun clock(ms: Long) = SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(ms))

    /** То же, что [line], без метки «спит». */
    fun wakeWords(sleep: Sleep, now: Long): String {
        // Between wakeAt and expiry the sleep still holds, so a vague phrase replaces a clock time
        // that is already past.
        return if (sleep.wakeAt > now) "проснётся около ${clock(sleep.wakeAt)}" else "скоро проснётся"
    }

    /** «спит · проснётся около 09:15». */
    fun line(sleep: Sleep, now: Long): String = "спит · ${wakeWords(sleep, now)}"

    /** «… спит, напишите после 09:15». */
    fun lock(name: String, sleep: Sleep, now: Long): String =
        if (sleep.wakeAt > now) "$name спит, напишите после ${clock(sleep.wakeAt)}"
        else "$name спит, скоро проснётся — напишите чуть позже"
}
