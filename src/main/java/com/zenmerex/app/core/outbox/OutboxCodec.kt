/*
 * Stores the outbox queue of OutboxItem as one JSON array string. encode turns each item into a
 * JSON object, and decode parses the array back, dropping any element that fails to convert. An
 * empty queue encodes to null rather than an empty array. decode treats null, blank or non-array
 * input as an empty queue, so empty lists survive a round trip.
 */
package com.zenmerex.app.core.outbox

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.sync.Delivery
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Кодек persisted-outbox: очередь хранится как JSON-массив.
 *
 * `decode` на пустой строке или битом JSON возвращает пустой список, а не падает.
 * Один битый элемент в валидном массиве отбрасывается по отдельности, не роняя весь список.
 */
internal object OutboxCodec {

    fun encode(items: List<OutboxItem>): String? = if (items.isEmpty()) {
        null
    } else {
        HJson.encodeToString(JsonElement.serializer(), JsonArray(items.map { it.toJson() }))
    }

    fun decode(json: String?): List<OutboxItem> {
        if (json.isNullOrBlank()) return emptyList()
        // A parse failure and a top-level value that is not an array both end in getOrNull and
        // return an empty list.
        val array = runCatching { HJson.parseToJsonElement(json).jsonArray }.getOrNull() ?: return emptyList()
        // Each element is converted inside its own runCatching, so an element that is not an
        // object, lacks a required field or has an unknown delivery name is dropped while the rest
        // survive.
        return array.mapNotNull { runCatching { it.jsonObject.fromJson() }.getOrNull() }
    }

    private fun OutboxItem.toJson(): JsonObject = JsonObject(
        buildMap {
            put("localId", JsonPrimitive(localId))
            put("sessionId", JsonPrimitive(sessionId))
            put("text", JsonPrimitive(text))
            // Optional fields are written only when present, so null values, a false flag and an
            // empty file list are omitted. fromJson fills in matching defaults when reading.
            displayText?.let { put("displayText", JsonPrimitive(it)) }
            put("extraMeta", JsonObject(extraMeta))
            // Enums are stored by name, so renaming a constant changes how stored items decode: an
            // unknown delivery drops the item, and an unknown state falls back to Waiting.
            put("delivery", JsonPrimitive(delivery.name))
            put("createdAt", JsonPrimitive(createdAt))
            put("state", JsonPrimitive(state.name))
            put("attempts", JsonPrimitive(attempts))
            put("nextAttemptAt", JsonPrimitive(nextAttemptAt))
            error?.let { put("error", JsonPrimitive(it)) }
            deliverAt?.let { put("deliverAt", JsonPrimitive(it)) }
            sealed?.let { put("sealed", it) }
            if (afterUsageReset) put("afterUsageReset", JsonPrimitive(true))
            preparation?.let { put("preparation", it) }
            preparationStatus?.let { put("preparationStatus", JsonPrimitive(it)) }
            if (ownedFiles.isNotEmpty()) put("ownedFiles", JsonArray(ownedFiles.map { JsonPrimitive(it) }))
        },
    )

    private fun JsonObject.fromJson(): OutboxItem {
        // localId, sessionId, text and delivery are required; getValue throws when a key is
        // missing, and that throw drops the whole item in decode.
        val localId = getValue("localId").jsonPrimitive.content
        val sessionId = getValue("sessionId").jsonPrimitive.content
        val text = getValue("text").jsonPrimitive.content
        val displayText = this["displayText"]?.jsonPrimitive?.contentOrNull
        // A missing or non-object extraMeta becomes an empty map instead of failing.
        val meta = (this["extraMeta"] as? JsonObject) ?: emptyMap()
        val delivery = Delivery.valueOf(getValue("delivery").jsonPrimitive.content)
        // A missing or non-numeric createdAt, attempts or nextAttemptAt defaults to 0.
        val createdAt = this["createdAt"]?.jsonPrimitive?.longOrNull ?: 0L
        // Unlike delivery, an unreadable state does not discard the item; it resets the item to
        // Waiting.
        val state = runCatching { OutboxItem.State.valueOf(getValue("state").jsonPrimitive.content) }
            .getOrDefault(OutboxItem.State.Waiting)
        val attempts = this["attempts"]?.jsonPrimitive?.intOrNull ?: 0
        val nextAttemptAt = this["nextAttemptAt"]?.jsonPrimitive?.longOrNull ?: 0L
        val error = this["error"]?.jsonPrimitive?.contentOrNull
        val deliverAt = this["deliverAt"]?.jsonPrimitive?.longOrNull
        val sealed = this["sealed"] as? JsonObject
        // Only a primitive whose content is exactly "true" counts, and a missing field means
        // false, which matches the encoder writing the flag only when it is set.
        val afterUsageReset = this["afterUsageReset"]?.jsonPrimitive?.contentOrNull == "true"
        val preparation = this["preparation"] as? JsonObject
        val preparationStatus = this["preparationStatus"]?.jsonPrimitive?.contentOrNull
        // A non-primitive entry in ownedFiles throws from jsonPrimitive and drops the whole item,
        // while JSON null entries are skipped through contentOrNull.
        val ownedFiles = (this["ownedFiles"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        return OutboxItem(
            localId, sessionId, text, displayText, meta, delivery, createdAt, state, attempts, nextAttemptAt,
            error, deliverAt, sealed, afterUsageReset, preparation, preparationStatus, ownedFiles,
        )
    }
}
