/*
 * Keeps per-conversation drafts for one server-and-account pair, exposing each as a StateFlow and
 * writing it through to AppPrefs as a JSON string. The companion's of() hands out one shared
 * instance per (prefs, account) pair. Each instance builds a flow per sid on first access by
 * decoding the stored string, so later reads come from memory. set() is the single write path: it
 * updates the flow and then persists. encode and decode carry a versioned JSON shape, and decode
 * falls back to an empty draft on any exception.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Черновики переписок «Люди»: текст, цитата-ответ и прикреплённые файлы.
 * Хранятся в AppPrefs и переживают перезапуск процесса.
 */
class PeopleDrafts private constructor(
    private val prefs: AppPrefs?,
    /** «url|accountId» — чтобы черновики разных аккаунтов/серверов не пересеклись. */
    private val account: String,
) {
    /**
     * Equality is structural, which set() relies on to skip redundant writes.
     */
    data class Draft(
        val text: String = "",
        val reply: ReplyRef? = null,
        val files: List<AttachmentDraft> = emptyList(),
    ) {
        /**
         * Whitespace-only text counts as empty, so such a draft is persisted as an empty string.
         */
        val isEmpty: Boolean get() = text.isBlank() && reply == null && files.isEmpty()

        /** Строка для списка чатов: вложения, затем текст, разделённые «, ». */
        fun line(): String {
            // Falls back to the trimmed raw text when the preview is null or blank.
            val t = MessagePresentation.preview(text).orEmpty().ifBlank { text.trim() }
            val named = when {
                files.isEmpty() -> null
                // Three images give "3 фото" and one image gives "Фото". Mixed lists use the count
                // with a plural form: 2–4 take "файла", other counts take "файлов".
                files.all { it.isImage } -> if (files.size > 1) "${files.size} фото" else "Фото"
                // A single non-image attachment shows its own name.
                files.size == 1 -> files[0].name
                else -> "${files.size} ${
                    if (files.size in 2..4) "файла" else "файлов"
                }"
            }
            // For example, two non-image files plus text "hi" give "2 файла, hi"; with no files
            // and blank text the result is "".
            return listOfNotNull(named, t.takeIf { it.isNotBlank() }).joinToString(", ")
        }
    }

    /**
     * Entries are never removed, so every collector of a sid shares the same flow instance.
     */
    private val flows = HashMap<String, MutableStateFlow<Draft>>()

    fun flow(sid: String): StateFlow<Draft> = mutable(sid)
    fun get(sid: String): Draft = mutable(sid).value

    fun set(sid: String, draft: Draft) {
        val f = mutable(sid)
        // An unchanged draft causes neither a flow emission nor a prefs write.
        if (f.value == draft) return
        f.value = draft
        // Пустой черновик хранится как пустая строка.
        prefs?.setDraft(keyOf(sid), if (draft.isEmpty) "" else encode(draft))
    }

    /** Точечно меняет одну часть черновика, не роняя остальные. */
    fun update(sid: String, change: (Draft) -> Draft) = set(sid, change(get(sid)))
    /**
     * Stores an empty string in prefs unless the draft was already empty.
     */
    fun clear(sid: String) = set(sid, Draft())

    /** Ключ хранения черновика в AppPrefs. */
    fun keyOf(sid: String): String = key(account, sid)

    /** Закодированный черновик для `sid` с текстом `text`; для пустого — пустая строка. */
    fun stored(sid: String, text: String): String =
        get(sid).copy(text = text).let { if (it.isEmpty) "" else encode(it) }

    /** Поток черновика; при первом обращении читается из AppPrefs. */
    private fun mutable(sid: String): MutableStateFlow<Draft> = flows.getOrPut(sid) {
        // Prefs are read only when the sid is first seen; null prefs or a missing or empty stored
        // string yield an empty Draft.
        MutableStateFlow(
            prefs?.draft(key(account, sid))
                ?.takeIf { it.isNotEmpty() }
                ?.let(::decode)
                ?: Draft()
        )
    }

    companion object {
        /** Один экземпляр на пару (prefs, аккаунт). */
        private val stores = HashMap<Pair<AppPrefs?, String>, PeopleDrafts>()

        /**
         * For account "srv|42" and sid "s1" the key is "__people:srv|42:s1".
         */
        private fun key(account: String, sid: String): String = "__people:$account:$sid"

        fun of(prefs: AppPrefs?, client: HappierClient): PeopleDrafts {
            // Including the server URL keeps the same account id on different servers apart.
            val account = client.creds.serverUrl + "|" + Accounts.idOf(client.creds)
            return stores.getOrPut(prefs to account) { PeopleDrafts(prefs, account) }
        }

        internal fun encode(d: Draft): String = hJson.encodeToString(
            JsonObject.serializer(),
            JsonObject(buildMap<String, JsonElement> {
                // Decode never reads "v".
                put("v", JsonPrimitive(1))
                put("text", JsonPrimitive(d.text))
                // With no reply the key is omitted, and decode then yields a null reply.
                d.reply?.let { put("reply", Replies.meta(it)) }
                // asFile is passed as null unless true; decode treats anything but true as false.
                put("files", JsonArray(d.files.map { f ->
                    jsonOf(
                        "id" to f.id,
                        "path" to f.file.path,
                        "name" to f.name,
                        "mime" to f.mimeType,
                        "size" to f.sizeBytes,
                        "asFile" to f.asFile.takeIf { it },
                    )
                }))
            }),
        )

        /** Нечитаемый текст даёт пустой черновик. */
        internal fun decode(text: String): Draft = runCatching {
            // A non-object root fails the cast and is caught, giving an empty draft.
            val obj = hJson.parseToJsonElement(text) as JsonObject
            val str = obj["text"].getStr().orEmpty()
            // [Replies.parse] нужен «конверт» с ключом цитаты.
            val ref = obj["reply"]?.let { Replies.parse(JsonObject(mapOf("homeagentReplyToV1" to it))) }
            val files = obj["files"].getArr()
                ?.mapNotNull { el ->
                    val m = el.getObj() ?: return@mapNotNull null
                    // Entries lacking a path or id are dropped; name falls back to the file's name
                    // and size to its current length.
                    val path = m["path"].getStr() ?: return@mapNotNull null
                    val f = File(path)
                    if (!f.exists()) return@mapNotNull null  // файла больше нет — пропускаем
                    AttachmentDraft(
                        id = m["id"].getStr() ?: return@mapNotNull null,
                        file = f,
                        name = m["name"].getStr() ?: f.name,
                        mimeType = m["mime"].getStr(),
                        sizeBytes = m["size"].getLong() ?: f.length(),
                        asFile = m["asFile"].getBool() == true,
                    )
                }
                ?: emptyList()
            // Missing text decodes as an empty string.
            Draft(text = str, reply = ref, files = files)
        }.getOrDefault(Draft())
    }
}
