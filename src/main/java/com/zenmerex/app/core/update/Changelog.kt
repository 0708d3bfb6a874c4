package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object Changelog {
    /** Сколько версий показываем сразу; `more` добавляет ровно столько же. */
    const val PAGE = 10

    // Строка заголовка секции: «## 1.0.61 — 26.07.2026» (em-dash). Любой другой `##` — конец
    // секции, не версия: иначе чужая секция ушла бы в заметки последней версии.
    private val HEADING = Regex("""^## (\d+(?:\.\d+)+(?:-[0-9A-Za-z.]+)?) — (\d{2}\.\d{2}\.\d{4})\s*$""")

    // Перенос строки с отступом внутри пункта — продолжение абзаца, склеивается пробелом.
    // Строка, начинающаяся с маркера списка (`-`, `*`, `+`, `1.`, `1)`), — новый пункт и
    // остаётся на своей строке.
    private val WRAPPED = Regex("""\n[ \t]+(?![-*+] |\d+[.)] )(?=\S)""")

    /** Версия из истории изменений: номер, дата, заметки. */
    data class Version(val version: String, val date: String, val notes: String)

    /** Разбор по `##`-секциям версий; секции без заметок пропускаются. */
    fun parse(text: String): List<Version> {
        val out = mutableListOf<Version>()
        var head: Pair<String, String>? = null
        val lines = mutableListOf<String>()

        fun flush() {
            val h = head ?: return
            val notes = lines.joinToString("\n").trim()
            // A section with blank notes is skipped, but its lines are still cleared.
            if (notes.isNotEmpty()) out += Version(h.first, h.second, notes)
            lines.clear()
        }

        for (line in text.lineSequence()) {
            val m = HEADING.matchEntire(line)
            when {
                m != null -> { flush(); head = m.groupValues[1] to m.groupValues[2] }
                // Неизвестный `##` закрывает секцию, а не пришивается к чужим заметкам.
                line.startsWith("## ") -> { flush(); head = null }
                // Lines before the first heading are dropped because head is still null.
                head != null -> lines += line
            }
        }
        // The last section has no following heading, so it is flushed here.
        flush()
        return out
    }

    /**
     * Канальный `changelog.json`: читается только при верной подписи ed25519 и `schema` = 1;
     * версии без номера или с пустыми заметками пропускаются.
     */
    fun parseChannel(bytes: ByteArray, signature: String, publicKey: String = "DqqoEARPLTKBWGsj5aWjM/r3hrZB+B98dVz+TzkFCtY="): List<Version> {
        val sig = runCatching { B64.dec(signature.trim()) }.getOrNull()
        // A signature that is not valid base64 becomes null and fails like a wrong one; nothing is
        // parsed before verification passes.
        check(sig != null && Crypto.ed25519Verify(B64.dec(publicKey), bytes, sig)) {
            "Подпись истории изменений не сходится"
        }
        val root = HJson.parseToJsonElement(bytes.decodeToString()) as JsonObject
        // Only schema exactly 1 is accepted; a missing or non-numeric value also fails.
        check((root["schema"] as? JsonPrimitive)?.longOrNull == 1L) { "Неизвестный формат истории изменений" }
        // A missing versions array gives an empty list, not an error.
        val versions = root["versions"] as? JsonArray ?: return emptyList()
        return versions.mapNotNull { e ->
            val v = e as? JsonObject ?: return@mapNotNull null
            val version = v.s("version") ?: return@mapNotNull null
            val notes = v.s("notes") ?: return@mapNotNull null
            // The date is optional and becomes an empty string.
            if (notes.isBlank()) null else Version(version, v.s("date").orEmpty(), notes)
        }
    }

    /** Скачивает `changelog.json` и его подпись с канала обновлений и разбирает их. */
    suspend fun fetch(base: String = "https://release-host.example/updates"): List<Version> = withContext(Dispatchers.IO) {
        val bytes = UpdateChannel.get("$base/changelog.json")
        parseChannel(bytes, UpdateChannel.get("$base/changelog.json.sig").decodeToString())
    }

    /** Поиск по всем версиям: номер, дата и заметки, без учёта регистра. */
    fun search(all: List<Version>, query: String): List<Version> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return all
        // Fields are joined with spaces, so a query can span version and date, e.g. "1.0.61 26".
        return all.filter { "${it.version} ${it.date} ${it.notes}".lowercase().contains(q) }
    }

    /** Склеивает перенесённые строки пунктов; новые пункты списка остаются на своих строках. */
    fun unwrap(notes: String): String = notes.replace(WRAPPED, " ")

    /** Сколько показывать после «ещё»: на [PAGE] больше, но не больше `total`. */
    fun more(shown: Int, total: Int): Int = minOf(total, shown + PAGE)

    /** Новее ли `candidate`, чем `installed`, по правилам [UpdateChannel.newer]. */
    fun isNewer(candidate: String, installed: String): Boolean = UpdateChannel.newer(candidate, installed)

    /**
     * A JSON null gives null; a number or boolean comes back as its text.
     */
    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
}
