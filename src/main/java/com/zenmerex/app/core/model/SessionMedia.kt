/*
 * Reads session media entries from JSON metadata and checks their relative paths. parse walks two
 * metadata keys and turns each listed media item into a SessionMedia, marking items whose path is
 * absent or rejected as unavailable. It then adds placeholder entries from the payload's
 * unavailable list. validPath is the shared path check used both while parsing and by
 * artifactPayloadPath.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class SessionMedia(
    val id: String,
    val name: String,
    val path: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val category: String?,
    val origin: JsonObject? = null,
    val unavailable: ActionFailure? = null,
) {
    /** Path relative to the `.happier/uploads/<directory>/` folder matching this media's category, or null. */
    fun artifactPayloadPath(): String? {
        // The stored path is checked again here, so a value built directly with a bad path still
        // yields null.
        val p = path?.takeIf { validPath(it) } ?: return null
        val prefix = when (category) {
            "attachment" -> ".happier/uploads/messages/"
            "tool-artifact" -> ".happier/uploads/artifacts/"
            "generated" -> ".happier/uploads/generated/"
            else -> return null
        }
        // Example: category "generated" with path ".happier/uploads/generated/a/b.png" gives
        // "a/b.png", while the same category with a path under messages gives null. A bare prefix
        // never passes validPath, so a non-null result is never empty.
        return p.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
    }

    companion object {
        fun validPath(path: String): Boolean {
            if (path.isBlank() || RemotePath.isAbsolute(path)) return false
            // Backslashes, colons and NUL characters are rejected outright.
            if (path.contains('\\') || path.contains(':') || path.contains('\u0000')) return false
            // Every segment must keep text after trailing dots and spaces are trimmed. So "a//b",
            // "../x" and "./x" fail, while "a/b." passes.
            return path.split('/').all { it.isNotBlank() && it.trimEnd('.', ' ').isNotEmpty() }
        }

        fun parse(meta: JsonElement?): List<SessionMedia> {
            val out = mutableListOf<SessionMedia>()
            for (key in listOf("happier", "happierMedia")) {
                val root = meta[key]
                // Only payloads of this kind are read; other roots are skipped.
                if (root["kind"].str != "session_media.v1") continue
                val payload = root["payload"]
                val media = payload["media"].arr.orEmpty()
                // At most 64 entries are read from each list under each key.
                for ((i, item) in media.take(64).withIndex()) {
                    val obj = item
                    val entryPath = obj["path"].str
                    // The fallback id carries the key and index, for example "invalid-happier-3".
                    val id = obj["id"].str?.takeIf { it.isNotBlank() } ?: "invalid-$key-$i"
                    val name = obj["name"].str?.takeIf { it.isNotBlank() } ?: "Изображение"
                    // Missing or unsafe paths mark the entry as unavailable.
                    val unavailable = if (entryPath != null && validPath(entryPath)) {
                        null
                    } else {
                        ActionFailure(ActionFailureKind.NotFound, "Файл недоступен: $name")
                    }
                    out += SessionMedia(
                        id = id,
                        name = name,
                        path = entryPath?.takeIf { validPath(it) },
                        mimeType = obj["mimeType"].str,
                        sizeBytes = obj["sizeBytes"].long,
                        category = obj["category"].str,
                        origin = obj["origin"].obj,
                        unavailable = unavailable,
                    )
                }
                val unavailableList = payload["unavailable"].arr.orEmpty()
                for ((i, u) in unavailableList.take(64).withIndex()) {
                    val obj = u
                    out += SessionMedia(
                        id = obj["id"].str ?: "unavailable-$key-$i",
                        name = "Изображение",
                        path = null,
                        mimeType = null,
                        sizeBytes = null,
                        category = obj["category"].str,
                        unavailable = ActionFailure(ActionFailureKind.NotFound, "Не удалось получить изображение"),
                    )
                }
            }
            // distinctBy keeps the first entry per id. Entries under "happier" win over
            // "happierMedia", and a media item wins over an unavailable entry with the same id.
            return out.distinctBy { it.id }
        }
    }
}
