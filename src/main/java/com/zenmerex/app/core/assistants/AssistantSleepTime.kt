package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Настройка "когда спит пользователь", хранимая в `settings` под ключом [KEY]:
 * локальное время начала сна HH:MM вместе с часовым поясом пользователя.
 */
object AssistantSleepTime {
    const val KEY = "homeagentSleepTimeV1"

    // Время начала сна, если в настройках оно не задано или не разбирается.
    val DEFAULT: LocalTime = LocalTime.of(4, 0)

    /**
     * A start that is missing or not strict two-digit HH:MM from 00:00 to 23:59 after trimming
     * returns DEFAULT. For example, "7:30" is rejected.
     */
    fun start(settings: JsonObject?): LocalTime {
        val root = settings.get(KEY)
        val raw = root.get("start").str ?: return DEFAULT
        val m = Regex("""^([01]\d|2[0-3]):([0-5]\d)$""").find(raw.trim()) ?: return DEFAULT
        return LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt())
    }

    fun zone(settings: JsonObject?): ZoneId? {
        val root = settings.get(KEY)
        // An unknown or malformed zone id gives null instead of throwing.
        return root.get("tz").str?.let { name -> runCatching { ZoneId.of(name) }.getOrNull() }
    }

    /**
     * Only checks that start is present, so an unparseable start counts as set while start() still
     * returns DEFAULT.
     */
    fun isSet(settings: JsonObject?): Boolean {
        val root = settings.get(KEY)
        return root.get("start").str != null
    }

    // Набор вариантов выпадающего списка: вечер 21-23 + полночь-6, целые часы.
    val CHOICES: List<LocalTime> = (listOf(21, 22, 23) + (0..6)).map { LocalTime.of(it, 0) }

    /** Длина окна сна в минутах от его начала. */
    const val WINDOW_MINUTES = 120L

    /** Через сколько минут после начала сна показывается обновление памяти. */
    const val REFRESH_AFTER_MINUTES = 30L

    /** Hour:minute -> "02:00". */
    fun hhmm(t: LocalTime): String =
        "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"

    /** Сводка окна сна: `"сон с 22:00, обновление памяти в 22:30, до 00:00"`. */
    fun summary(start: LocalTime): String {
        // LocalTime wraps past midnight: a 23:00 start gives refresh at 23:30 and end at 01:00.
        val wake = start.plusMinutes(REFRESH_AFTER_MINUTES)
        val end = start.plusMinutes(WINDOW_MINUTES)
        return "сон с ${hhmm(start)}, обновление памяти в ${hhmm(wake)}, до ${hhmm(end)}"
    }

    /** Возвращает `settings` с обновлённым ключом времени сна, сохраняя все соседние поля.
     *  Значение ключа: `v` (версия, 1), `start` (HH:MM), `tz` (id зоны), `at` (мс). */
    fun with(
        settings: JsonObject,
        start: LocalTime,
        zone: ZoneId,
        now: Long = System.currentTimeMillis()
    ): JsonObject = JsonObject(
        LinkedHashMap<String, JsonElement>(settings).apply {
            // Replaces the whole value under KEY, so extra fields stored there are lost. Other
            // top-level keys keep their order.
            this[KEY] = JsonObject(
                mapOf(
                    "v" to JsonPrimitive(1),
                    "start" to JsonPrimitive(hhmm(start)),
                    "tz" to JsonPrimitive(zone.id),
                    "at" to JsonPrimitive(now)
                )
            )
        }
    )
}
