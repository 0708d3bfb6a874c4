package com.zenmerex.app.core.plans

import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Парсинг служебной метки уведомления по плану и сборка строки чата.
 *
 * Метка лежит в `message_meta`:
 *   `{ zenmerexPlanV1: { kind, id, title, at, count? } }`
 * Неизвестная или сломанная форма тихо игнорируется.
 */
object PlanNotices {

    /** Имя служебного ключа в `message_meta`. */
    const val META: String = "homeagentPlanV1"

    /**
     * Нормализованное уведомление. `id == null` допустимо ТОЛЬКО для `watch`.
     */
    data class Notice(
        /** id узла плана. Для `watch` может быть null. */
        val id: String?,
        /** before | due | after | watch; без метки — «at». */
        val kind: String,
        val title: String?,
        /** Момент (epoch ms). */
        val at: Long?,
        /** Число изменённых пунктов (для `watch`). */
        val count: Long? = null,
    )

    /**
     * Разобрать `messageMeta` (сырой JsonElement сообщения агента). Возвращает null, если
     * служебной метки нет или она не объект.
     *
     * Не-`watch` без `id` — отбрасывается.
     */
    fun parse(meta: JsonElement?): Notice? {
        val root = meta as? JsonObject
        /**
         * Any other shape of meta or of this key yields null instead of an error.
         */
        val n = root?.get(META) as? JsonObject ?: return null
        /**
         * A missing kind becomes "at", which line() has no case for, so it takes the
         * title-and-time form.
         */
        val kind = getStr(n["kind"]) ?: "at"
        val id = getStr(n["id"])
        // Для «по-событийных» видов id обязателен; `watch` — общий дайджест, ему id не нужен.
        if (id == null && kind != "watch") return null
        /**
         * Blank titles count as absent, so line() shows the fallback label rather than empty
         * quotes.
         */
        val title = getStr(n["title"])?.takeIf { it.isNotBlank() }
        return Notice(
            id = id,
            kind = kind,
            title = title,
            at = getLong(n["at"]),
            count = getLong(n["count"]),
        )
    }

    /**
     * Сформировать видимую строку в чат «Плана» по виду уведомления.
     *
     * - before → «План: скоро «{title}» в {HH:mm}»
     * - due    → «План: срок дела «{title}»»
     * - after  → «План: «{title}» закончилось — итоги»
     * - watch  → «Планы: обзор наблюдателя — изменилось пунктов: {count}»
     * - иначе  → «План: «{title}» — {HH:mm}»
     *
     * Время `at` рендерится в зоне `zone`.
     */
    fun line(n: Notice, zone: ZoneId = ZoneId.systemDefault()): String {
        val t = n.title ?: "пункт плана"
        val tq = "«$t»"
        val hhmm = n.at?.let {
            // Epoch milliseconds rendered in the given zone; at = 3_600_000 in UTC gives "01:00".
            Instant.ofEpochMilli(it).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))
        }
        return when (n.kind) {
            "before" -> {
                // Without at, the line ends after the title and shows no time.
                val tail = if (hhmm != null) " в $hhmm" else ""
                "План: скоро $tq$tail"
            }
            "due" -> "План: срок дела $tq"
            "after" -> "План: $tq закончилось — итоги"
            "watch" -> {
                val c = n.count
                // A count of zero is still printed; only a missing count drops the tail.
                val tail = if (c != null) " — изменилось пунктов: $c" else ""
                "Планы: обзор наблюдателя$tail"
            }
            else -> {
                val tail = if (hhmm != null) " — $hhmm" else ""
                "План: $tq$tail"
            }
        }
    }
}
