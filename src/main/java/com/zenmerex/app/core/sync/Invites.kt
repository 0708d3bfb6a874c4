/*
 * Builds beta-invite records from JSON and the invitation text sent to a new user. parse maps a
 * JSON element to an Invite, while message uses publicServer, directly and through downloadLinks,
 * so the three URLs in the text share one base address. When ServerMove.same matches the given
 * server to the default host, that host's canonical string replaces the given form. No state is
 * kept between calls.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.ServerMove
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * «Пригласительные коды» — бета-инвайты.
 */
object Invites {
    /**
     * A record taken from a JSON invite. createdAt and expiresAt hold 0 when absent, while usedAt
     * stays null when absent.
     */
    data class Invite(
        val hint: String,
        val note: String?,
        val createdAt: Long,
        val expiresAt: Long,
        val usedAt: Long?,
        val status: String,
    )

    /** Инвайт из JSON; null, если нет hint. */
    fun parse(e: JsonElement?): Invite? {
        /**
         * Only hint is required. Every other field is optional and falls back to a default, so a
         * record such as {"hint":"x"} still parses.
         */
        val hint = e["hint"].getStr() ?: return null
        /**
         * Missing timestamps become 0 rather than null, so callers cannot tell "absent" from the
         * value 0. An absent status becomes "waiting".
         */
        return Invite(
            hint = hint,
            note = e["note"].getStr(),
            createdAt = e["createdAt"].getLong() ?: 0,
            expiresAt = e["expiresAt"].getLong() ?: 0,
            usedAt = e["usedAt"].getLong(),
            status = e["status"].getStr() ?: "waiting",
        )
    }

    /** Публичный адрес для ссылок в шаблоне. */
    fun publicServer(server: String): String =
        if (ServerMove.same(server, "https://server.example")) "https://server.example" else server

    /** Ссылки скачивания. */
    fun downloadLinks(server: String): Pair<String, String> {
        val s = publicServer(server)
        return "$s/updates/latest/android" to "$s/updates/latest/windows"
    }

    /** Текст приглашения с кодом и ссылками. */
    fun message(code: String, expiresAt: Long, server: String): String {
        val (android, windows) = downloadLinks(server)
        // Date reads expiresAt as epoch milliseconds and formats it as a day plus a Russian month
        // name, such as "5 марта", in the device's default time zone.
        val until = SimpleDateFormat("d MMMM", Locale.forLanguageTag("ru")).format(Date(expiresAt))
        val s = publicServer(server)
        // The server line appears only when the base is not the default host, so invitees on the
        // default server never see it.
        val serverLine = if (s != "https://server.example") "\nСервер: $s" else ""
        return "Привет! Зову тебя в закрытую бету ZenmeRex: агенты Claude, Codex и другие работают " +
            "на твоём компьютере, а писать им можно с телефона.\n\n" +
            "Что нужно: компьютер с Windows и своя подписка Claude или Codex. " +
            "Сейчас — Windows и Android; macOS, Linux и iPhone — позже.\n\n" +
            "1. Скачай ZenmeRex:\n" +
            "• Android — $android\n" +
            "• Windows — $windows\n\n" +
            "2. Открой его и выбери «Создать аккаунт по приглашению». Код: $code (действует до $until)." +
            serverLine + "\n\n" +
            "3. Сохрани ключ восстановления, который покажет приложение, — без него аккаунт на новом устройстве не вернуть.\n\n" +
            "Дальше шаг за шагом (ZenmeRex на компьютере, вход в Claude или Codex, телефон по QR): " +
            "$s/updates/start"
    }
}
