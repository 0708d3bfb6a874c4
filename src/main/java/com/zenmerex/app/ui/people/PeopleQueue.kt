/*
 * Persists the people outbox per account and restores it. encode turns pending outgoing messages
 * into a JSON array and writes each voice clip's audio to a separate file chosen by the voiceFile
 * callback. decode rebuilds the messages and re-reads the audio from that same callback, so both
 * must be given the same mapping. peopleKeep binds this storage to prefs and a per-account
 * directory. False flags, nulls and empty collections are left out of the JSON and come back as
 * defaults.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.AppPrefs
import java.io.File
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.chat.AttachmentDraft
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** 按账号存取外发队列：JSON 存 prefs，语音落 dir/account/<localId>.voice。 */
fun peopleKeep(prefs: AppPrefs, account: String, dir: File) = object : PeopleOutbox.Keep {
    override fun load(): String? = prefs.peopleOutbox(account)
    override fun save(json: String?) = prefs.setPeopleOutbox(account, json)
    // The account gets its own subdirectory, so account a1 with local id x maps to dir/a1/x.voice.
    override fun voice(localId: String) = File(File(dir, account), "$localId.voice")
}

/**
 * [PeopleOutbox] ↔ JSON — для персистентной очереди на диск:
 * исходящие переживают перезапуск/крэш.
 *
 * Голос (байты звука) пишется отдельным файлом через [voiceFile] (колбэк задаёт место);
 * в JSON кладётся только длительность + волна.
 * Вложения-черновики держат путь к файлу.
 */
object PeopleQueue {

    fun encode(items: List<PeopleOutbox.Outgoing>, voiceFile: (localId: String) -> File): String? {
        // An empty queue encodes to null rather than an empty array, and decode reads null back as
        // an empty list, so the round trip holds.
        if (items.isEmpty()) return null
        return JsonArray(items.map { o -> o.toJson(voiceFile) }).toString()
    }

    /** Битые записи пропускаются. Записи, у которых пропал файл голоса, помечаются
     *  [PeopleOutbox.Outgoing.failed] и [PeopleOutbox.Outgoing.permanent] с причиной в error. */
    fun decode(json: String?, voiceFile: (localId: String) -> File): List<PeopleOutbox.Outgoing> {
        if (json.isNullOrBlank()) return emptyList()
        // A parse failure, or a top-level value that is not an array, yields an empty list instead
        // of throwing.
        val arr = runCatching { HJson.parseToJsonElement(json).jsonArray }.getOrNull() ?: return emptyList()
        // Each element is decoded on its own. One that throws, for example a missing localId
        // hitting !!, is dropped and the rest survive.
        return arr.mapNotNull { el -> runCatching { el.jsonObject.toOutgoing(voiceFile) }.getOrNull() }
    }

    /* ── JsonObject helpers: переиспользуем общий [jsonOf] из core/model (drop null полей) ── */
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = jsonOf(*pairs.filter { it.second != null }.toTypedArray())

    /**
     * Flags are written only when true and collections only when non-empty. A message with no
     * flags or attachments therefore carries just v, its ids, text, at and whichever nullable
     * fields are set.
     */
    private fun PeopleOutbox.Outgoing.toJson(voiceFile: (String) -> File): JsonObject = obj(
        "v" to 1,
        "sessionId" to sessionId,
        "localId" to localId,
        "text" to text,
        "at" to at,
        "failed" to failed.takeIf { it },
        "permanent" to permanent.takeIf { it },
        "error" to error,
        "replyTo" to replyTo?.let { Replies.meta(it) },
        "forwardedFrom" to forwardedFrom,
        "batch" to batch,
        "drafts" to drafts.takeIf { it.isNotEmpty() }?.map { d ->
            obj(
                "id" to d.id,
                "path" to d.file.path,
                "name" to d.name,
                "mime" to d.mimeType,
                "size" to d.sizeBytes,
                "asFile" to d.asFile.takeIf { it },
            )
        },
        "voice" to voice?.let { v ->
            val f = voiceFile(localId)
            // Audio is written only when the file is absent, so re-encoding the same queue leaves
            // an existing file untouched even if its bytes differ. Only the duration and the
            // base64 wave go into the JSON.
            if (!f.exists()) { f.parentFile?.mkdirs(); f.writeBytes(v.bytes) }
            obj(
                "durationMs" to v.durationMs,
                "wave" to PeopleFiles.b64(v.wave),
            )
        },
        "forward" to forward?.let { fw ->
            obj(
                "from" to fw.fromSessionId,
                "files" to fw.files.map { ref(it) },
                "attachments" to fw.attachments.map { a ->
                    obj("name" to a.name, "path" to a.path, "mime" to a.mimeType, "size" to a.sizeBytes, "localPath" to a.localPath)
                },
            )
        },
        "uploaded" to uploaded.takeIf { it.isNotEmpty() }?.map { (k, r) -> obj("key" to k, "ref" to ref(r)) },
        "failingSince" to failingSince,
        "stopped" to stopped.takeIf { it },
        "paused" to paused.takeIf { it },
        // Прочие поля кладём verbatim.
        "extra" to extra.takeIf { it.isNotEmpty() }?.let { JsonObject(it) },
    )

    /**
     * Reverses toJson. A missing localId, sessionId or forward "from" throws, and decode then
     * skips the whole record; every other field falls back to a default.
     */
    private fun JsonObject.toOutgoing(voiceFile: (String) -> File): PeopleOutbox.Outgoing {
        val localId = get("localId").str!!
        val voice = get("voice").obj?.let { v ->
            val f = voiceFile(localId)
            // The voice comes back only if the JSON has a voice object and the file is a regular
            // file. A missing duration becomes 0 and a missing wave an empty array.
            if (f.isFile) VoiceClip(f.readBytes(), v["durationMs"].long?.toInt() ?: 0, v["wave"].str?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)) else null
        }
        // Голос был в очереди, а файл звука исчез — такую запись не доставить:
        // помечаем её failed и permanent.
        val voiceLost = get("voice").obj != null && voice == null
        // A record without at is stamped with the decode time. Uploaded entries lacking a key or a
        // parsable ref are dropped, and the stored error is replaced only when the voice was lost.
        return PeopleOutbox.Outgoing(
            sessionId = get("sessionId").str!!,
            localId = localId,
            text = get("text").str.orEmpty(),
            failed = get("failed").bool == true || voiceLost,
            permanent = get("permanent").bool == true || voiceLost,
            replyTo = get("replyTo").obj?.let { Replies.parse(JsonObject(mapOf("homeagentReplyToV1" to it))) },
            drafts = get("drafts").arr.orEmpty().mapNotNull { d ->
                val path = d["path"].str ?: return@mapNotNull null
                // A draft needs both path and id, otherwise it is dropped. A missing name falls
                // back to the file name from the path, so /x/y/photo.jpg gives photo.jpg.
                AttachmentDraft(
                    id = d["id"].str ?: return@mapNotNull null,
                    file = File(path),
                    name = d["name"].str ?: File(path).name,
                    mimeType = d["mime"].str,
                    sizeBytes = d["size"].long ?: 0L,
                    asFile = d["asFile"].bool == true,
                )
            },
            voice = voice,
            forward = get("forward").obj?.let { fw ->
                PeopleOutbox.Forward(
                    fromSessionId = fw["from"].str!!,
                    files = fw["files"].arr.orEmpty().mapNotNull { refOf(it) },
                    attachments = fw["attachments"].arr.orEmpty().mapNotNull { a ->
                        AttachmentRef(a["name"].str ?: return@mapNotNull null, a["path"].str, a["mime"].str, a["size"].long, a["localPath"].str)
                    },
                )
            },
            forwardedFrom = get("forwardedFrom").str,
            batch = get("batch").str,
            uploaded = get("uploaded").arr.orEmpty().mapNotNull { u ->
                (u["key"].str ?: return@mapNotNull null) to (refOf(u["ref"]) ?: return@mapNotNull null)
            }.toMap(),
            error = if (voiceLost) "Голосовое сообщение не сохранилось" else get("error").str,
            at = get("at").long ?: System.currentTimeMillis(),
            failingSince = get("failingSince").long,
            stopped = get("stopped").bool == true,
            paused = get("paused").bool == true,
            extra = get("extra").obj ?: emptyMap(),
        )
    }

    /**
     * Each ref is stored as PeopleFiles.meta of a one-element list.
     */
    private fun ref(r: PeopleFiles.Ref): JsonElement =
        PeopleFiles.meta(listOf(r), false)

    /**
     * Rewraps the stored value under the homeagentFilesV1 key so PeopleFiles.parse can read it,
     * then keeps only the first ref. It returns null when nothing parses.
     */
    private fun refOf(e: JsonElement?): PeopleFiles.Ref? {
        // An absent field is returned as null before parsing, which lets callers drop that entry.
        if (e == null) return null
        return PeopleFiles.parse(JsonObject(mapOf("homeagentFilesV1" to e))).firstOrNull()
    }
}
