package com.zenmerex.desktop.node

import com.zenmerex.app.core.crypto.HJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.security.SecureRandom
import java.time.Instant

/**
 * The computer's permission levels for remote devices: independent settings in
 * security/, each with its own default. A missing file, a torn read or an unknown value
 * falls back to that setting's default.
 */
object RemoteAccess {
    /** A computer-level ladder: off, ask on this computer, or on. */
    enum class Mode(val id: String, val title: String) {
        Off("off", "Выключен"),
        Ask("ask", "Спрашивать на этом ПК"),
        On("on", "Включён"),
    }

    /**
     * One setting: its file in security/, its title, its default level, and every level
     * it can take with a plain-language description of what that level does to this
     * computer.
     */
    enum class Setting(
        val file: String,
        val title: String,
        val default: Mode,
        val modes: List<Pair<Mode, String>>,
    ) {
        Terminal(
            "remote-terminal.json", "Удалённый терминал", Mode.Off, listOf(
                Mode.Off to "Никто не откроет командную строку этого компьютера с другого устройства",
                Mode.Ask to "Каждый раз этот компьютер спросит «Разрешить?»",
                Mode.On to "Терминал открывается с любого устройства вашего аккаунта",
            )
        ),
        Files(
            "remote-files.json", "Файлы вне папок чатов", Mode.Off, listOf(
                Mode.Off to "С других устройств — только папки чатов и ассистентов, без настроек агентов и git в них",
                Mode.On to "С других устройств — любые файлы вашей учётной записи",
            )
        ),
        Sessions(
            "remote-sessions.json", "Агенты в других папках", Mode.Ask, listOf(
                Mode.Off to "С других устройств агент работает только в разрешённых папках",
                Mode.Ask to "Новая папка — этот компьютер спросит «Разрешить?», один раз для папки",
                Mode.On to "Агент начинает работу в любой папке",
            )
        ),
        Bypass(
            "remote-bypass.json", "Агенты без подтверждений", Mode.On, listOf(
                Mode.Off to "Режим «без подтверждений» с других устройств работает как обычный — с подтверждениями",
                Mode.On to "С любого устройства агент может работать без подтверждений",
            )
        ),
    }

    fun dir(nodeRoot: File): File = File(nodeRoot, "security")

    /** The computer's setting. Missing file, torn write or unknown value = the setting's default. */
    fun mode(nodeRoot: File, setting: Setting = Setting.Terminal): Mode = runCatching {
        // A byte-order mark, as some editors write, would break parsing, so it is stripped first.
        val text = File(dir(nodeRoot), setting.file).readText().removePrefix("\uFEFF")
        // A top level that is not an object fails the cast and falls through to the default.
        val id = (HJson.parseToJsonElement(text) as JsonObject)["mode"]?.jsonPrimitive?.contentOrNull
        // A level counts only if this setting lists it. For example, "ask" in remote-files.json
        // yields Off.
        setting.modes.firstOrNull { it.first.id == id }?.first ?: setting.default
    }.getOrDefault(setting.default)

    fun setMode(nodeRoot: File, mode: Mode, setting: Setting = Setting.Terminal) {
        val d = dir(nodeRoot).also { it.mkdirs() }
        val json = JsonObject(
            mapOf(
                "mode" to JsonPrimitive(mode.id),
                "changedAt" to JsonPrimitive(Instant.now().toString()),
                "by" to JsonPrimitive("this computer"),
            )
        )
        writeAtomically(File(d, setting.file), json.toString())
    }

    /** The folders listed in security/allowed-folders.json; empty on any read or parse failure. */
    fun allowedFolders(nodeRoot: File): List<String> = runCatching {
        val text = File(dir(nodeRoot), "allowed-folders.json").readText().removePrefix("\uFEFF")
        ((HJson.parseToJsonElement(text) as JsonObject)["folders"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: emptyList()
    }.getOrDefault(emptyList())

    fun setAllowedFolders(nodeRoot: File, folders: List<String>) {
        val d = dir(nodeRoot).also { it.mkdirs() }
        writeAtomically(
            File(d, "allowed-folders.json"),
            JsonObject(mapOf("folders" to JsonArray(folders.distinct().map { JsonPrimitive(it) }))).toString(),
        )
    }

    /**
     * Bearer token in security/local-token: 32 random bytes as hex, created on first read
     * and reused after. Null on any I/O failure.
     */
    fun localToken(nodeRoot: File): String? = runCatching {
        val d = dir(nodeRoot).also { it.mkdirs() }
        val f = File(d, "local-token")
        // A stored token is reused only if it has at least 32 characters after trimming. Otherwise
        // a new 64-character token (32 bytes as hex) replaces it.
        f.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.length >= 32 }
            ?: ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { b ->
                "%02x".format(b)
            }.also { writeAtomically(f, it) }
    }.getOrNull()

    /**
     * The answer to a [Request]: allow or not. The file name is the request id - one
     * file per request. A malformed id is ignored, not turned into a filesystem path.
     */
    fun decide(nodeRoot: File, requestId: String, allow: Boolean) {
        // 36 characters, the length of a textual UUID. No slash or dot is allowed, so the file
        // stays inside decisions/.
        if (!requestId.matches(Regex("[0-9a-fA-F-]{36}"))) return
        val d = File(dir(nodeRoot), "decisions").also { it.mkdirs() }
        writeAtomically(File(d, "$requestId.json"), JsonObject(mapOf("allow" to JsonPrimitive(allow))).toString())
    }

    /** temp + ATOMIC_MOVE: a reader never sees a half-written file. */
    private fun writeAtomically(file: File, text: String) {
        // The temp file sits in the same folder, which lets ATOMIC_MOVE work. Its name is fixed,
        // so two writers of the same file share one temp file.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        Files.move(
            tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /** A remote-management request waiting for an answer on this computer. */
    data class Request(val id: String, val what: String, val detail: String)

    /** What a request asks, in words for the dialog: the command quoted and truncated;
     *  [chat], if given, names the chat the request comes from. */
    fun describe(what: String, detail: String, chat: String? = null): String = when (what) {
        "permission-mode" -> "Агент без подтверждений"
        "take-from-external" -> "«Забрать сюда»: чат Claude на этом компьютере"
        "terminal" -> "Терминал этого компьютера"
        "session-folder" -> "Агент в папке «${detail.take(120)}»"
        else -> if (detail.isBlank()) "Команда без текста" else "Команда: ${detail.take(120)}"
    } + if (chat != null) " — из чата «${chat.take(60)}»" else ""

    /** One entry of the node's decision journal. */
    data class Event(val what: String, val detail: String, val outcome: String, val via: String? = null, val at: String? = null)

    internal fun parseEvent(line: String): Event? = runCatching {
        val o = HJson.parseToJsonElement(line) as JsonObject
        /**
         * jsonPrimitive throws on an object or array, so a non-primitive field drops the whole
         * line. Request parsing instead uses as? and falls back per field.
         */
        fun field(k: String) = o[k]?.jsonPrimitive?.contentOrNull
        Event(
            what = field("what") ?: "command",
            detail = field("detail") ?: "",
            outcome = field("outcome") ?: "",
            via = field("via"),
            at = field("at"),
        )
    }.getOrNull()

    /**
     * The tail of the node's decision journal (security/events.jsonl), reversed to newest
     * first. Reads only the final 256 KiB of the file. No file = no decisions.
     */
    fun journal(nodeRoot: File, limit: Int = 100): List<Event> = runCatching {
        val f = File(dir(nodeRoot), "events.jsonl")
        if (!f.isFile) return@runCatching emptyList()
        val bytes = RandomAccessFile(f, "r").use { raf ->
            val start = maxOf(0L, raf.length() - 256 * 1024)
            raf.seek(start)
            // At most 262144 bytes, so toInt() cannot overflow.
            ByteArray((raf.length() - start).toInt()).also { raf.readFully(it) }
        }
        String(bytes, Charsets.UTF_8).lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { parseEvent(it) }
            .toList()
            .takeLast(limit)
            .reversed()
    }.getOrDefault(emptyList())

    /** The journal's machine outcome tags, in plain words - the log is for a person. */
    fun outcomeText(outcome: String): String = when (outcome) {
        "allowed on the PC" -> "открыт: вы разрешили на этом компьютере"
        "allowed" -> "открыт с другого устройства вашего аккаунта"
        "lowered to default" -> "работает с подтверждениями: без них — только если разрешено на этом компьютере"
        "ended" -> "закрыт с другого устройства, чат продолжен там"
        "refused on the PC" -> "отклонён на этом компьютере"
        "unanswered" -> "отклонён: на запрос никто не ответил"
        "refused" -> "отклонён: удалённый терминал выключен"
        else -> outcome
    }

    /**
     * Watch security/ for new access-request files and journal entries. The file watch
     * is only the fast path; the loop below also rescans on its own, since a watch
     * backend may drop events.
     */
    fun watch(scope: CoroutineScope, nodeRoot: File, onAsk: (Request) -> Unit, onEvent: (Event) -> Unit): Job = scope.launch(Dispatchers.IO) {
        val d = dir(nodeRoot)
        // mkdirs() returns false when the folder already exists, which is not null, so only a
        // thrown exception ends the job here.
        runCatching { d.mkdirs() }.getOrNull() ?: return@launch
        var service: WatchService? = null
        var watchKey: WatchKey? = null
        // If the watch cannot be set up, watchKey stays null and the loop relies on rescans alone.
        runCatching {
            val newService = FileSystems.getDefault().newWatchService()
            service = newService
            watchKey = d.toPath().register(
                newService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.OVERFLOW,
            )
        }
        val seen = HashSet<String>()
        // Journal lines are tracked apart from request ids.
        val seenEvents = HashSet<String>()
        var dryScansLeft = 2
        while (isActive) {
            val touched = watchKey?.pollEvents()?.isNotEmpty() == true
            // reset() returns the key to the ready state so that later changes signal it again.
            if (touched) watchKey?.reset()
            // The counter is reset to 2 inside this branch, so the condition holds on every pass.
            // The folder is rescanned once a second whether or not the watch fired.
            if (touched || dryScansLeft-- > 0) {
                dryScansLeft = 2
                // Oldest first, so requests reach onAsk in arrival order.
                runCatching { d.listFiles().orEmpty().sortedBy { it.lastModified() } }.getOrDefault(emptyList()).forEach { f ->
                    val name = f.name
                    when {
                        name.startsWith("access-request-") && name.endsWith(".json") -> {
                            val id = name.removePrefix("access-request-").removeSuffix(".json")
                            // The id is marked seen before parsing, so a file that fails to parse
                            // is not offered again by this job. seen lives only as long as the
                            // job.
                            if (seen.add(id)) {
                                val req = runCatching {
                                    val o = HJson.parseToJsonElement(f.readText().removePrefix("\uFEFF")) as JsonObject
                                    Request(
                                        id = id,
                                        what = (o["what"] as? JsonPrimitive)?.contentOrNull ?: "command",
                                        detail = (o["detail"] as? JsonPrimitive)?.contentOrNull ?: "",
                                    )
                                }.getOrNull()
                                req?.let { onAsk(it) }
                            }
                        }
                        name == "events.jsonl" -> {
                            // Only lines not seen in an earlier pass are reported.
                            runCatching { f.readLines() }.getOrDefault(emptyList())
                                .filter { seenEvents.add(it.hashCode().toString(16)) }
                                .mapNotNull { parseEvent(it) }
                                .forEach { onEvent(it) }
                        }
                    }
                }
            }
            delay(1_000)
        }
        runCatching { service?.close() }
    }

    /**
     * Rate limiter for ask-notices: the first arrival of a window is shown, later ones
     * within the window (or while a count is still pending) are held and counted.
     * [offer] is called for every arrival.
     */
    class NoticeThrottle(private val windowMs: Long = 10 * 60_000, private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
        private var windowStart: Long? = null // null = no window open
        private var held = 0

        /** This arrival's notice: true = show, false = suppressed (folded into [due]'s count). */
        @Synchronized
        fun offer(): Boolean {
            // The default clock is System.nanoTime in milliseconds, which is monotonic, so
            // changing the system time does not shift a window.
            val now = clock()
            val start = windowStart
            // && binds tighter than ||, so an expired window reopens only when nothing is held.
            // Arrivals after expiry keep being held until due() reports them. With windowMs = 10
            // min: shown at 0, held at 5 and at 12 min; due() then returns 2.
            return if (start == null || now - start >= windowMs && held == 0) {
                windowStart = now // a fresh window opens here and shows
                true
            } else {
                held++
                false
            }
        }

        /** Per scheduler tick: once a window has passed, the number of arrivals held in it,
         *  reported once and then zeroed; a new window opens for that report. */
        @Synchronized
        fun due(): Int? {
            val start = windowStart ?: return null
            if (clock() - start < windowMs) return null
            if (held == 0) {
                // A quiet window closes, so the next arrival is shown at once.
                windowStart = null // quiet window, nothing to say
                return null
            }
            val n = held
            held = 0
            // The report opens a new window, so an arrival right after a report is held, not
            // shown.
            windowStart = clock()
            return n
        }
    }
}
