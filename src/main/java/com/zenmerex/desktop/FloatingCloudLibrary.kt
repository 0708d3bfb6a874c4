/*
 * Keeps collections of short floating cloud entries and their display settings, grouped by account
 * and then by assistant key, in one document that is stored through a save callback. `open`
 * returns one shared library per canonical file path, loads and checks the stored document, and if
 * any step fails it falls back to an empty document with a load issue. Every change goes through
 * `Commands.execute`, which runs one command at a time. It validates the identity and the command,
 * builds the new document, checks the count and size limits, saves, and only then publishes a new
 * `Snapshot` through `state`. Loading uses the same `configProblem` and `entryProblem` checks as
 * the commands.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.crypto.HJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Local floating cloud collections keyed by account and assistant. */
class FloatingCloudLibrary private constructor(
    initial: Document,
    issue: String?,
    private val save: (ByteArray) -> Unit,
) {
    /**
     * `v` must be 1 for a stored file to load. `accounts` maps each account to its assistant keys,
     * and each assistant key to one collection.
     */
    @Serializable
    data class Document(
        val v: Int = 1,
        val accounts: Map<String, Map<String, FloatingCloudCollection>> = emptyMap(),
    )

    /**
     * `revision` goes up by one after each successful save. `issue` holds the load failure
     * message, which blocks all commands.
     */
    data class Snapshot(
        val document: Document,
        val revision: Long = 0,
        val issue: String? = null,
    ) {
        /**
         * If the account or assistant key is missing, this returns a new default collection, so
         * callers never get null.
         */
        fun collection(identity: FloatingCloudIdentity) =
            document.accounts[identity.account]?.get(identity.assistantKey) ?: FloatingCloudCollection()
    }

    sealed interface Command {
        data object List : Command
        data class Upsert(val entry: FloatingCloudEntry) : Command
        data class Delete(val id: String) : Command
        data class Configure(val config: FloatingCloudConfig) : Command
    }

    /**
     * `changed` is true only when a new document was saved and published. Unchanged results and
     * failures leave it false.
     */
    data class Reply(
        val collection: FloatingCloudCollection? = null,
        val error: String? = null,
        val changed: Boolean = false,
    )

    private val mutex = Mutex()
    private val mutable = MutableStateFlow(Snapshot(initial, issue = issue))
    val state: StateFlow<Snapshot> = mutable.asStateFlow()

    /**
     * Gives callers access to the private `execute` method.
     */
    class Commands(private val library: FloatingCloudLibrary) {
        suspend fun execute(identity: FloatingCloudIdentity, command: Command): Reply =
            library.execute(identity, command)
    }

    val commands = Commands(this)

    /**
     * The mutex makes the read, check, save and publish steps run as one unit per library, so two
     * concurrent commands cannot both build on the same `before` snapshot.
     */
    private suspend fun execute(identity: FloatingCloudIdentity, command: Command): Reply =
        withContext(Dispatchers.IO) { mutex.withLock {
        val before = mutable.value
        // The account must be non-blank and at most 512 chars. The assistant key must be at most
        // 512 chars and contain a '/' with non-blank text after the last one: "a/b" passes, "a/"
        // fails.
        if (identity.account.isBlank() || identity.account.length > 512 ||
            identity.assistantKey.length > 512 || '/' !in identity.assistantKey ||
            identity.assistantKey.substringAfterLast('/').isBlank()
        ) return@withLock Reply(error = "Не удалось определить ассистента этой подборки.")
        // After a failed load, every command, List included, returns the issue, so the empty
        // fallback document is never saved over the unread file.
        before.issue?.let { return@withLock Reply(error = it) }
        val old = before.collection(identity)
        if (command == Command.List) return@withLock Reply(collection = old)
        val next = when (command) {
            is Command.Upsert -> {
                entryProblem(command.entry)?.let { return@withLock Reply(error = it) }
                // Validation runs on the raw entry. The stored copy has theme and text cleaned.
                val entry = command.entry.copy(theme = clean(command.entry.theme), text = clean(command.entry.text))
                // The 64-entry limit applies only to new ids. Replacing an existing id when the
                // collection is full still works.
                if (old.entries.none { it.id == entry.id } && old.entries.size >= MAX_ENTRIES) {
                    return@withLock Reply(error = "В подборке может быть до 64 записей.")
                }
                // A matching id is replaced in place, keeping the order. A new id is added at the
                // end.
                old.copy(entries = if (old.entries.any { it.id == entry.id }) {
                    old.entries.map { if (it.id == entry.id) entry else it }
                } else old.entries + entry)
            }
            is Command.Delete -> old.copy(entries = old.entries.filterNot { it.id == command.id })
            is Command.Configure -> {
                configProblem(command.config)?.let { return@withLock Reply(error = it) }
                old.copy(config = command.config.copy(theme = command.config.theme?.let(::clean)))
            }
            Command.List -> old
        }
        // Changes that have no effect, such as deleting an unknown id or upserting an identical
        // entry, return without saving, and the revision stays the same.
        if (next == old) return@withLock Reply(collection = old)
        val account = before.document.accounts[identity.account].orEmpty() + (identity.assistantKey to next)
        val document = before.document.copy(accounts = before.document.accounts + (identity.account to account))
        // Counts assistant collections across all accounts after the change. With 128 already
        // stored, a new assistant key makes 129 and is rejected, while updating an existing one
        // keeps 128.
        val countedCollections = document.accounts.values.sumOf { it.size }
        if (countedCollections > MAX_COLLECTIONS) {
            return@withLock Reply(error = "Слишком много локальных подборок.")
        }
        val encoded = HJson.encodeToString(document).toByteArray()
        // Checks the encoded size against 2 MiB (2,097,152 bytes) before anything is written.
        if (encoded.size > MAX_BYTES) return@withLock Reply(error = "Локальная библиотека заполнена. Удалите ненужные записи.")
        // If saving throws, an error is returned and `state` keeps the previous snapshot.
        try {
            save(encoded)
        } catch (e: Exception) {
            return@withLock Reply(error = "Не удалось сохранить подборку. Проверьте свободное место и повторите.")
        }
        // The new snapshot has no issue, because any issue would already have returned at the
        // check above.
        mutable.value = Snapshot(document, before.revision + 1)
        Reply(collection = next, changed = true)
    } }

    companion object {
        const val MAX_ENTRIES = 64
        const val MAX_TEXT = 180
        val intervals = listOf(30, 45, 60, 120, 240)
        val durations = listOf(4, 6, 8, 10, 15)

        val defaults = listOf(
            FloatingCloudEntry("builtin-step", FloatingCloudKind.Idle, "Общее",
                "Что сегодня можно сделать одним маленьким шагом?"),
            FloatingCloudEntry("builtin-pause", FloatingCloudKind.Tip, "Общее",
                "Короткая пауза помогает вернуть внимание."),
            FloatingCloudEntry("builtin-task", FloatingCloudKind.Idle, "Общее",
                "Какую небольшую задачу вы давно хотели завершить?"),
            FloatingCloudEntry("builtin-octopus", FloatingCloudKind.Fact, "Общее",
                "У осьминога три сердца."),
        )

        /**
         * Builds an unshared in-memory library with an empty document. By default, saving does
         * nothing.
         */
        fun memory(save: (ByteArray) -> Unit = {}) = FloatingCloudLibrary(Document(), null, save)

        private const val MAX_COLLECTIONS = 128
        private const val MAX_BYTES = 2 * 1024 * 1024
        /**
         * Holds one library per canonical path. The shown code never removes an entry from this
         * cache.
         */
        private val owners = mutableMapOf<String, FloatingCloudLibrary>()

        /**
         * The canonical path makes different spellings of the same file share one instance, and so
         * one mutex.
         */
        fun open(file: File): FloatingCloudLibrary = synchronized(owners) {
            val key = file.canonicalPath
            owners[key] ?: run {
                val store = SealedFile(file)
                var issue: String? = null
                val document = runCatching {
                    if (!file.exists()) Document() else {
                        // The raw file may be up to 64 KiB larger than the decoded limit, and the
                        // bytes read from the store are checked against `MAX_BYTES` again.
                        require(file.length() <= MAX_BYTES + 64 * 1024L)
                        val bytes = requireNotNull(store.read())
                        require(bytes.size <= MAX_BYTES)
                        HJson.decodeFromString<Document>(bytes.decodeToString()).also { decoded ->
                            require(decoded.v == 1 && decoded.accounts.values.sumOf { it.size } <= MAX_COLLECTIONS)
                            // Each stored collection must have at most 64 entries, unique ids, a
                            // valid config and valid entries. Stored text is not cleaned again.
                            decoded.accounts.values.flatMap { it.values }.forEach { collection ->
                                require(collection.entries.size <= MAX_ENTRIES &&
                                    collection.entries.map { it.id }.distinct().size == collection.entries.size &&
                                    configProblem(collection.config) == null)
                                require(collection.entries.all { entryProblem(it) == null })
                            }
                        }
                    }
                }.getOrElse {
                    // Any failure while reading, decoding or validating ends up here. The file is
                    // left as it was, and the issue blocks later commands.
                    issue = "Не удалось прочитать локальную библиотеку. Существующий файл оставлен без изменений."
                    Document()
                }
                FloatingCloudLibrary(document, issue, store::write).also { owners[key] = it }
            }
        }

        /**
         * Trims the value and collapses each run of whitespace into one space: "  a \n b " becomes
         * "a b".
         */
        internal fun clean(value: String) = value.trim().replace(Regex("\\s+"), " ")
        /**
         * A dot between digits becomes a comma so decimals do not split. The text is then split on
         * runs of end marks, together with any closing quotes or brackets after them. Only pieces
         * that contain a letter or digit are counted: "Hi. 3.5 apples!" gives 2.
         */
        internal fun sentences(text: String) = text
            .replace(Regex("(?<=\\d)\\.(?=\\d)"), ",")
            .split(Regex("[.!?…]+[\"»”')\\]]*"))
            .count { it.any(Char::isLetterOrDigit) }

        /**
         * Minutes and seconds must be exact list values, not just within the range. The optional
         * theme is length-checked on its raw form and must be non-empty after cleaning.
         */
        fun configProblem(config: FloatingCloudConfig): String? {
            if (config.minutes !in intervals) return "Выберите интервал от 30 минут до 4 часов."
            if (config.seconds !in durations) return "Выберите длительность от 4 до 15 секунд."
            config.theme?.let {
                val clean = clean(it)
                if (clean.isEmpty() || it.length > 40 || it.any(Char::isISOControl)) {
                    return "Название темы — от 1 до 40 знаков."
                }
            }
            return null
        }

        fun entryProblem(entry: FloatingCloudEntry): String? {
            // Ids are 1 to 64 chars long, start with a letter or digit, and may then use letters,
            // digits, '.', '_', ':' and '-'.
            if (!Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,63}").matches(entry.id)) return "Неверный идентификатор записи."
            val theme = clean(entry.theme)
            // Theme rejects all control chars, newlines included.
            if (theme.isEmpty() || entry.theme.length > 40 || entry.theme.any(Char::isISOControl)) {
                return "Название темы — от 1 до 40 знаков."
            }
            val text = clean(entry.text)
            // Length is counted in code points of the cleaned text, so a run of spaces counts as
            // one character.
            if (text.isEmpty() || text.codePointCount(0, text.length) > MAX_TEXT) {
                return "Текст — от 1 до 180 знаков."
            }
            // Whitespace control chars such as newline or tab are allowed in the text. Other
            // control chars are not.
            if (entry.text.any { it.isISOControl() && !it.isWhitespace() }) {
                return "Уберите управляющие символы из текста."
            }
            if (sentences(entry.text) > 2) return "Оставьте не больше двух предложений."
            return null
        }
    }
}
