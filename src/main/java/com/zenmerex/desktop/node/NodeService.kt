package com.zenmerex.desktop.node

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Writes via a temp file; falls back to a plain replace when the atomic move fails. */
fun writeAtomically(file: File, text: String) {
    file.parentFile.mkdirs()
    // The temp file sits in the target's directory so the move stays on one filesystem, which
    // ATOMIC_MOVE needs.
    val tmp = File.createTempFile("${file.name}.", ".tmp", file.parentFile)
    try {
        tmp.writeText(text)
        runCatching {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure {
            // If this fallback also fails, the error is dropped and the old file stays as it was.
            runCatching {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    } finally {
        // This does nothing after a successful move; otherwise it removes the leftover temp file.
        tmp.delete()
    }
}

// --- Flat JSON-object accessors shared by NodeSettings and NodeStatus -------
// Return null on a missing key or a non-primitive value.
internal fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.bool(key: String): Boolean? = (get(key) as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.long(key: String): Long? = (get(key) as? JsonPrimitive)?.longOrNull
