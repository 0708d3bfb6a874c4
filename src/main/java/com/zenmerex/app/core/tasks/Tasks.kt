/*
 * Reads typed values from a JsonObject by key, giving null or an empty list when the key is
 * missing or holds another kind of value.
 */
package com.zenmerex.app.core.tasks

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal fun JsonObject.s(k: String): String? =
    (get(k) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

internal fun JsonObject.l(k: String): Long? {
    val p = get(k) as? JsonPrimitive ?: return null
    p.longOrNull?.let { return it }
    // Fractional numbers and numeric strings are parsed as doubles and truncated, so 2.9 or "2.9"
    // gives 2.
    return p.contentOrNull?.toDoubleOrNull()?.toLong()
}

/**
 * Array elements that are not strings are skipped.
 */
internal fun JsonObject.strings(k: String): List<String> =
    (get(k) as? JsonArray ?: emptyList<JsonElement>()).mapNotNull {
        (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
    }
