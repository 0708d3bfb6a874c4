package com.zenmerex.app.core.reports

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.toJsonElement
import com.zenmerex.app.core.transfer.Transfers
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Отчёты о проблемах: форма, вложения, распознавание файлов по содержимому,
 * удаление секретов и разговор с приёмником отчётов.
 *
 * Секреты убираются [redact] ещё на устройстве, до отправки.
 */
object BugReports {

    /** Пределы вложений. */
    object Limits {
        /**
         * The refusal texts in attachProblem repeat these sizes; change both together.
         */
        const val IMAGE_BYTES = 20L * 1024 * 1024
        const val VIDEO_BYTES = 100L * 1024 * 1024
        const val TEXT_BYTES = 2L * 1024 * 1024
        const val FILES = 10
        const val TOTAL_BYTES = 150L * 1024 * 1024
    }

    /** Вид вложения, определённый [kindOf]. */
    enum class Kind { Image, Video, Text }

    /**
     * Файл, который можно отправить. [open] даёт свежий поток при каждом
     * вызове.
     */
    class Part(
        val filename: String,
        val sourceKind: String,
        val contentType: String,
        val size: Long,
        val kind: Kind,
        val open: () -> InputStream,
    )

    /** Текстовое вложение: имя, источник, содержимое и тип. */
    data class Artifact(
        val filename: String,
        val sourceKind: String,
        val content: String,
        val contentType: String = "text/plain",
    )

    fun Artifact.part(): Part {
        /**
         * Encoded once: size is the UTF-8 byte count, not the character count, and every open
         * reads the same array.
         */
        val bytes = content.encodeToByteArray()
        return Part(
            filename = filename,
            sourceKind = sourceKind,
            contentType = contentType,
            size = bytes.size.toLong(),
            kind = Kind.Text,
            open = { ByteArrayInputStream(bytes) },
        )
    }

    private val MP4_BRANDS = setOf(
        "isom", "iso2", "iso3", "iso4", "iso5", "iso6", "mp41", "mp42", "avc1",
        "M4V ", "M4VP", "qt  ", "3gp4", "3gp5", "3gp6", "3g2a", "MSNV", "dash",
        "mmp4",
    )
    // Идентификатор DocType "webm" внутри EBML-шапки Matroska/WebM.
    private val WEBM_DOCTYPE = byteArrayOf(0x42, 0x82.toByte(), 0x84.toByte(),
        0x77, 0x65, 0x62, 0x6D)

    private fun containsBytes(haystack: ByteArray, needle: ByteArray): Boolean {
        // If needle is longer than haystack the range is empty and the result is false.
        outer@ for (i in 0..(haystack.size - needle.size)) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return true
        }
        return false
    }

    /**
     * Returns "" when b is shorter than to, so every signature comparison fails safely on short
     * input. Each byte maps to the char of the same value.
     */
    private fun ascii(b: ByteArray, from: Int, to: Int): String =
        if (b.size < to) "" else String(CharArray(to - from) { (b[from + it].toInt() and 0xFF).toChar() })

    private fun starts(b: ByteArray, vararg v: Int): Boolean =
        b.size >= v.size && v.indices.all { (b[it].toInt() and 0xFF) == v[it] }

    /**
     * Снимки и видео узнаются по первым байтам; текст — по расширению имени
     * и по тому, что первые байты — правильный UTF-8 без нулей.
     */
    fun kindOf(head: ByteArray, name: String): Kind? {
        if (starts(head, 0xFF, 0xD8, 0xFF) ||
            starts(head, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) ||
            (ascii(head, 0, 4) == "RIFF" && ascii(head, 8, 12) == "WEBP")
        ) return Kind.Image
        // The box size occupies bytes 0–3, "ftyp" 4–8 and the brand 8–12. ascii returns "" for a
        // short head, so short files fall through instead of throwing.
        if (ascii(head, 4, 8) == "ftyp" && ascii(head, 8, 12) in MP4_BRANDS) return Kind.Video
        // The EBML magic alone is not enough; the webm DocType must also appear in the first 64
        // bytes.
        if (starts(head, 0x1A, 0x45, 0xDF.toInt(), 0xA3) &&
            containsBytes(head.copyOf(minOf(head.size, 64)), WEBM_DOCTYPE)
        ) return Kind.Video
        // Magic checks come first, so a JPEG named "a.txt" is still Image. Only names ending in
        // txt, log or json can become Text.
        if (!TEXT_NAMES.containsMatchIn(name)) return null
        // Строгая проверка: двоичное под видом текста не принимается.
        if (head.any { it == 0.toByte() }) return null
        runCatching { head.copyOf(utf8Prefix(head)).decodeToString(throwOnInvalidSequence = true) }
            .getOrNull() ?: return null
        // A lenient decode of the whole head is used here only to look at the first characters. A
        // cut-off character at the end does not matter for this check.
        val start = head.decodeToString().trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        // Markup and scripts are refused even under a text extension.
        if (start.startsWith("<") || start.startsWith("#!")) return null
        return Kind.Text
    }

    /**
     * Длина префикса для строгой проверки UTF-8: первые байты файла могут
     * оборваться посреди символа, и тогда нормальный текст отклонился бы.
     * Отбрасываются не больше трёх продолжающих байт и начальный байт
     * оборванного символа; плохой байт в середине всё равно ловится.
     */
    private fun utf8Prefix(head: ByteArray): Int {
        var end = head.size
        var back = 0
        // Drops at most three trailing continuation bytes and, if a lead byte sits before them,
        // that byte too. E2 82 at the end gives size-2. If no lead byte precedes the run, the full
        // size is returned, so a stray continuation byte still fails the strict decode. A complete
        // last character is dropped as well, which only shortens the check.
        while (end > 0 && back < 3 && (head[end - 1].toInt() and 0xC0) == 0x80) { end--; back++ }
        return if (end > 0 && (head[end - 1].toInt() and 0xC0) == 0xC0) end - 1 else head.size
    }

    private val TEXT_NAMES = Regex("\\.(txt|log|json)$", RegexOption.IGNORE_CASE)

    /**
     * Used only for renaming. It checks fewer bytes than kindOf and maps any ftyp brand to mp4.
     */
    fun extOf(head: ByteArray): String? = when {
        starts(head, 0xFF, 0xD8, 0xFF) -> "jpg"
        starts(head, 0x89, 0x50, 0x4E, 0x47) -> "png"
        ascii(head, 0, 4) == "RIFF" && ascii(head, 8, 12) == "WEBP" -> "webp"
        ascii(head, 4, 8) == "ftyp" ->
            if (ascii(head, 8, 12) == "qt  ") "mov" else "mp4"
        starts(head, 0x1A, 0x45, 0xDF.toInt(), 0xA3) -> "webm"
        else -> null
    }

    /**
     * Если расширение имени не подходит к виду файла, подставляется
     * расширение по содержимому.
     */
    fun nameFor(name: String, head: ByteArray, kind: Kind): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        // getValue cannot fail because EXTS lists every Kind.
        if (ext in EXTS.getValue(kind)) return name
        // A name without a dot is kept whole: "photo" with JPEG content becomes "photo.jpg". An
        // unknown kind of content falls back to "txt".
        val base = name.substringBeforeLast('.').ifBlank { "file" }
        return "$base.${extOf(head) ?: "txt"}"
    }

    private val EXTS = mapOf(
        Kind.Image to setOf("jpg", "jpeg", "png", "webp"),
        Kind.Video to setOf("mp4", "mov", "m4v", "webm"),
        Kind.Text to setOf("txt", "log", "json"),
    )

    fun typeFor(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        "webm" -> "video/webm"
        "json" -> "application/json"
        else -> "text/plain"
    }

    /**
     * Проверка до того, как файл попадёт в список: текст отказа или null,
     * если файл подходит.
     */
    fun attachProblem(kind: Kind?, size: Long, already: List<Part>): String? = when {
        // Order matters: type, then emptiness, then per-kind size, then count, then total. The
        // count check uses >=, so the tenth file is still accepted.
        kind == null -> "Такой файл не подойдёт: нужен снимок (JPEG, PNG, WebP), " +
            "видео (MP4, MOV, WebM) или текстовый файл"
        size <= 0 -> "Файл пустой"
        kind == Kind.Image && size > Limits.IMAGE_BYTES -> "Снимок больше 20 МБ"
        kind == Kind.Video && size > Limits.VIDEO_BYTES ->
            "Видео больше 100 МБ — обрежьте запись"
        kind == Kind.Text && size > Limits.TEXT_BYTES -> "Текстовый файл больше 2 МБ"
        already.size >= Limits.FILES -> "Не больше ${Limits.FILES} файлов в одном отчёте"
        // With 140 MB already attached, a 15 MB file is refused even though it is within its own
        // limit.
        already.sumOf { it.size } + size > Limits.TOTAL_BYTES ->
            "Вместе файлы больше 150 МБ"
        else -> null
    }

    /** Адрес приёмника отчётов на публичном сервере. */
    fun receiverFor(publicServer: String): String =
        publicServer.trimEnd('/') + "/reports"

    data class Device(
        val appVersion: String,
        val platform: String,
        val osVersion: String,
        val model: String,
        val serverUrl: String,
    )

    /** Тело формы отчёта. */
    fun form(
        what: String,
        expected: String,
        device: Device,
        withDiagnostics: Boolean,
    ): JsonObject {
        val summary = what.trim()
        // Заголовок — первая строка рассказа, сокращённая до 80 знаков.
        val title = summary.lineSequence().firstOrNull { it.isNotBlank() }
            .orEmpty().take(80).ifBlank { "Проблема в ZenmeRex" }
        /**
         * Keeps key order in the JSON. expectedBehavior is added last and only when it is
         * non-blank.
         */
        val fields = linkedMapOf<String, Any?>(
            "title" to title,
            "summary" to summary,
            "environment" to jsonOf(
                "appVersion" to device.appVersion,
                "platform" to device.platform,
                "deploymentType" to "self-hosted",
                "osVersion" to device.osVersion,
                "deviceModel" to device.model,
                "serverUrl" to device.serverUrl,
            ),
            "consent" to jsonOf(
                "includeDiagnostics" to withDiagnostics,
                "acceptedPrivacyNotice" to true,
            ),
        )
        if (expected.isNotBlank()) fields["expectedBehavior"] = expected.trim()
        return JsonObject(fields.mapValues { it.value.toJsonElement() })
    }

    private val JSON_INPUT = Regex("JSON input: .*")
    private val COMMAND = Regex("(command request: ).*")
    private val BLOB = Regex("[A-Za-z0-9+/=_-]{64,}")

    /**
     * Строка журнала без содержимого: ввод JSON и тела команд скрываются,
     * длинные сплошные строки тоже, а сама строка режется до 600 знаков.
     */
    fun withoutContent(line: String): String {
        // "." does not cross a newline, so only the rest of the line is hidden.
        var out = JSON_INPUT.replace(line, "JSON input: [скрыто]")
        out = COMMAND.replace(out) { it.groupValues[1] + "[скрыто]" }
        // Длинные сплошные строки — ключи или закодированные данные.
        out = BLOB.replace(out, "[данные скрыты]")
        // The cut is made after the replacements, so the markers count toward the 600 characters.
        return if (out.length > 600) out.take(600) + "…" else out
    }

    /**
     * Журнал приложения: шапка об устройстве и связи, затем строки без
     * содержимого; всё вместе проходит через [redact].
     */
    fun appLog(device: Device, connection: String, lines: List<String>,
               desktop: Boolean): Artifact {
        // The server URL is in the header, so redact also strips any login embedded in it.
        val header = buildString {
            append("ZenmeRex ${device.appVersion} · ${device.platform} · " +
                device.osVersion + " · " + device.model).append('\n')
            append("Сервер: ${device.serverUrl} · связь: $connection").append('\n')
            append('\n')
            lines.forEach { append(withoutContent(it)).append('\n') }
        }
        return Artifact(
            filename = "zenmerex-app.log",
            sourceKind = if (desktop) "ui-desktop" else "ui-mobile",
            content = redact(header),
        )
    }

    /**
     * Файлы с машины: диагностика и хвост журнала демона. Имя машины в
     * именах файлов очищается [safeHost].
     */
    fun machineFiles(host: String, diagnostics: JsonElement?,
                     daemonLogTail: String?): List<Artifact> {
        val diag = diagnostics?.let {
            Artifact(
                filename = "machine-${safeHost(host)}-diagnostics.json",
                sourceKind = "daemon",
                content = redact(HJson.encodeToString(JsonElement.serializer(), it)),
                contentType = "application/json",
            )
        }
        // A blank tail produces no artifact; diagnostics, when present, always come first in the
        // list.
        val log = daemonLogTail?.takeIf { it.isNotBlank() }?.let { tail ->
            // Каждая строка — без содержимого, затем всё — через redact.
            Artifact(
                filename = "machine-${safeHost(host)}-daemon.log",
                sourceKind = "daemon",
                content = redact(tail.lineSequence().joinToString("\n") { withoutContent(it) }),
            )
        }
        return listOfNotNull(diag, log)
    }

    /**
     * Runs of other characters become one "_". "my host/1" gives "my_host_1".
     */
    private fun safeHost(host: String): String =
        host.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(40).ifBlank { "machine" }

    /**
     * Путь к журналу демона из диагностики: сначала
     * `daemonState.daemonLogPath`, затем первый непустой `path` из
     * `daemonLogs`.
     */
    fun daemonLogPath(diagnostics: JsonElement?): String? {
        // The path from daemonState wins over the daemonLogs entries.
        diagnostics["daemonState"]["daemonLogPath"].str?.takeIf { it.isNotBlank() }?.let { return it }
        diagnostics["daemonLogs"].arr?.forEach { entry ->
            entry["path"].str?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    // Закрытый ключ целиком, от BEGIN до END.
    private val PRIVATE_KEY = Regex(
        """-----BEGIN [A-Z ]*PRIVATE KEY-----[\s\S]*?-----END [A-Z ]*PRIVATE KEY-----""")
    // Authorization: Bearer … / Basic …
    private val AUTH_SCHEME =
        Regex("""(?<![A-Za-z0-9_])(bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}""", RegexOption.IGNORE_CASE)
    // Пары «ключ: значение» и «ключ=значение» с известными словами в имени ключа.
    private val KEYED = Regex(
        """((?:api[_-]?key|access[_-]?key|secret|token|password|passwd|authorization|cookie|private[_-]?key|machine[_-]?key)[A-Za-z0-9_-]{0,24}["']?\s*[:=]\s*)("[^"\n]*"|'[^'\n]*'|[^\s,;}\n]+)""",
        RegexOption.IGNORE_CASE)
    // Логин и пароль в составе ссылки: scheme://user:pass@
    private val URL_LOGIN =
        Regex("""(?<![A-Za-z0-9_])([a-z][a-z0-9+.-]*://)[^/\s:@]+:[^/\s@]+@""", RegexOption.IGNORE_CASE)
    // Переменные окружения вида *_KEY=, *_TOKEN=, *PASSWORD=, *_SECRET=.
    private val ENV_SECRET = Regex(
        """(?<![A-Za-z0-9_])([A-Za-z0-9_]*(?:_KEY|_TOKEN|PASSWORD|PASSWD|_SECRET)[A-Za-z0-9_]*["']?\s*[:=]\s*)("[^"\n]*"|'[^'\n]*'|[^\s,;}\n]+)""",
        RegexOption.IGNORE_CASE)
    // Известные формы токенов, отдельным словом.
    private val SHAPES = Regex(
        "(?<![A-Za-z0-9_])(sk-[A-Za-z0-9_-]{16,}|gh[pousr]_[A-Za-z0-9]{20,}|" +
            "github_pat_[A-Za-z0-9_]{20,}|xox[abpr]-[A-Za-z0-9-]{10,}|" +
            "AKIA[0-9A-Z]{16}|eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,})" +
            "(?![A-Za-z0-9_])")

    /**
     * Убирает секреты из текста: закрытые ключи, логины в ссылках,
     * переменные окружения с ключами, заголовки Bearer/Basic, пары
     * «ключ: значение» и известные формы токенов.
     */
    fun redact(text: String): String {
        // The whole key block goes first because it spans lines and the later patterns stop at
        // newlines. The lazy match keeps two keys from merging with the text between them.
        var out = PRIVATE_KEY.replace(text, "[скрыто: закрытый ключ]")
        out = URL_LOGIN.replace(out) { it.groupValues[1] + "[скрыто]@" }
        // Runs before KEYED so the whole variable name is kept and its value hidden. A second pass
        // over "[скрыто]" by KEYED only rewrites the same marker.
        out = ENV_SECRET.replace(out) { it.groupValues[1] + "[скрыто]" }
        // Runs before KEYED. "Authorization: Bearer abc12345xyz" becomes "Bearer [скрыто]" here,
        // and then KEYED hides "Bearer". Run the other way round, KEYED would stop at the space
        // and leave the token.
        out = AUTH_SCHEME.replace(out) { it.groupValues[1] + " [скрыто]" }
        out = KEYED.replace(out) { it.groupValues[1] + "[скрыто]" }
        // Last pass, for bare tokens with no key name or scheme in front of them.
        return SHAPES.replace(out, "[скрыто]")
    }

    /** Транспорт приложения: JSON-запросы и загрузка кусков файла. */
    interface Transport {
        suspend fun postJson(url: String, body: JsonObject): JsonElement
        suspend fun putPiece(url: String, bytes: ByteArray, offset: Long,
                             contentType: String): Long?
    }

    /**
     * Passed to Transfers.upload as final. The default marks no error as final.
     */
    fun interface Final { fun isFinal(e: Throwable): Boolean }

    data class Sent(val reportId: String, val number: Long, val url: String?,
                    val label: String)

    /** Сессия → загрузка всех файлов → submit. */
    suspend fun send(
        receiver: String,
        form: JsonObject,
        parts: List<Part>,
        transport: Transport,
        clientId: String,
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
        pieceBytes: Int = 512 * 1024,
        f: Final = Final { false },
        pause: suspend (Long) -> Unit = { ms -> delay(ms) },
    ): Sent {
        val session = transport.postJson(
            "$receiver/v1/reports/session",
            jsonOf(
                "clientReportId" to clientId,
                "form" to form,
                "artifacts" to parts.map {
                    jsonOf(
                        "filename" to it.filename,
                        "contentType" to it.contentType,
                        "sizeBytes" to it.size,
                        "sourceKind" to it.sourceKind,
                    )
                },
            ),
        )
        // Without reportId nothing is uploaded.
        val reportId = session["reportId"].str ?: error("Сервер не принял отчёт")
        val targets = session["uploadTargets"].arr.orEmpty()
        // Fails before any upload if the counts differ, so nothing is sent for a session that zip
        // would pair wrongly.
        if (targets.size != parts.size) {
            error("Сервер ждёт ${targets.size} файлов, а не ${parts.size}")
        }
        val total = parts.sumOf { it.size }
        var before = 0L
        // Targets are paired with parts by position, so the server's list must follow the order of
        // the artifacts sent in the session request.
        for ((target, part) in targets.zip(parts)) {
            val url = target["uploadUrl"].str ?: error("Нет адреса для ${part.filename}")
            // Progress is cumulative over all parts. With parts of 3 MB and 5 MB, 1 MB into the
            // second reports (4 MB, 8 MB).
            upload(url, part, transport, pieceBytes, f, pause) { sent ->
                progress(before + sent, total)
            }
            // Added only after the part finishes, so a part's bytes are never counted twice.
            before += part.size
        }
        val done = transport.postJson(
            "$receiver/v1/reports/submit",
            jsonOf(
                "reportId" to reportId,
                "uploadedArtifacts" to emptyList<Any?>(),
                "issue" to jsonOf("owner" to "zenmerex", "repo" to "zenmerex"),
            ),
        )
        // issueNumber is required; without reportNumber the label falls back to "№" plus the
        // number.
        val number = done["issueNumber"].long
            ?: error("Сервер не дал номер отчёта")
        return Sent(reportId, number, done["issueUrl"].str,
            done["reportNumber"].str ?: "№$number")
    }

    private suspend fun upload(url: String, p: Part, transport: Transport,
                               pieceBytes: Int, f: Final,
                               pause: suspend (Long) -> Unit, sent: (Long) -> Unit) {
        val sink = object : Transfers.PieceSink {
            override suspend fun put(offset: Long, bytes: ByteArray) =
                transport.putPiece(url, bytes, offset, p.contentType)
        }
        Transfers.upload(p.size, p.open, sink, pieceBytes,
            final = Transfers.Final { f.isFinal(it) },
            pause = pause,
            sent = sent,
        )
    }

}
