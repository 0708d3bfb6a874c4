/*
 * Turns a tool result of any JSON shape into display text, recursing into arrays and objects. In
 * an array, blocks typed other than "text" are dropped and untyped blocks are kept. For example,
 * [{"type":"text","text":"a"},{"type":"image"},"b"] gives "a\nb". An object uses the first of its
 * keys that yields text, else its own JSON.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonElement

/**
 * The readable text of a tool result: a string as it is; a list of content blocks as their texts
 * joined by line breaks; an object through its `content`, `text`, `output` or `stdout`, else its
 * JSON. Null for a missing or empty result.
 */
fun extractText(output: JsonElement?): String? = when (output) {
    // JsonNull has to be matched before JsonPrimitive, since JsonNull is a JsonPrimitive whose
    // content is the text "null".
    null, JsonNull -> null
    is JsonPrimitive -> output.content
    is JsonArray -> output.mapNotNull { block ->
        if (block is JsonObject && block["type"].str.let { it != null && it != "text" }) null
        else extractText(block)
    }.joinToString("\n").ifEmpty { null }
    is JsonObject -> listOf("content", "text", "output", "stdout").firstNotNullOfOrNull { k -> output[k]?.let { extractText(it) } }
        ?: output.toString()
}
