/*
 * Offers null-tolerant readers over kotlinx JsonElement and a small builder from Kotlin values.
 * Every reader casts with as?, so a wrong shape gives null and lookups chain on nullable elements.
 * Each reader comes in property, extension-function and top-level-function forms. The JvmName
 * annotations give these forms distinct bytecode names, since a getter and a top-level function
 * with the same parameters would clash. jsonOf and toJsonElement convert values recursively, and
 * with returns an edited copy and leaves the original untouched.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/*
 * Null-safe reading of server JSON: a missing key, JsonNull or a value of another shape reads as
 * null, so chains like `body["content"]["type"].str` never throw. Each reader comes as a property,
 * an extension function and a plain function, the three forms the callers use.
 */

/** The value under [key], or null when this is not an object. */
operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/**
 * Renamed for the JVM because the operator get above compiles to the same name and parameters.
 */
@JvmName("getOf")
fun get(e: JsonElement?, key: String): JsonElement? = e[key]

/** A JSON string's text; null for numbers, booleans, JsonNull and containers (see [strAny]). */
val JsonElement?.str: String? @JvmName("strOf") get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Any primitive as written: strings, and numbers and booleans as their text; null for JsonNull and containers. */
val JsonElement?.strAny: String? @JvmName("strAnyOf") get() = (this as? JsonPrimitive)?.contentOrNull
/**
 * longOrNull parses the content, so a JSON string "12" also reads as 12, while "1.5" reads as
 * null.
 */
val JsonElement?.long: Long? @JvmName("longOf") get() = (this as? JsonPrimitive)?.longOrNull
/**
 * A number outside the Int range reads as null rather than being cut.
 */
val JsonElement?.int: Int? @JvmName("intOf") get() = (this as? JsonPrimitive)?.intOrNull
val JsonElement?.bool: Boolean? @JvmName("boolOf") get() = (this as? JsonPrimitive)?.booleanOrNull
val JsonElement?.obj: JsonObject? @JvmName("objOf") get() = this as? JsonObject
val JsonElement?.arr: JsonArray? @JvmName("arrOf") get() = this as? JsonArray

/**
 * Each simply returns its property, so the two forms always agree.
 */
@JvmName("getStrOf") fun JsonElement?.getStr(): String? = str
@JvmName("getLongOf") fun JsonElement?.getLong(): Long? = long
@JvmName("getBoolOf") fun JsonElement?.getBool(): Boolean? = bool
@JvmName("getObjOf") fun JsonElement?.getObj(): JsonObject? = obj
@JvmName("getArrOf") fun JsonElement?.getArr(): JsonArray? = arr

/**
 * Top-level forms that take the element as a parameter.
 */
fun getStr(e: JsonElement?): String? = e.str
fun getLong(e: JsonElement?): Long? = e.long
fun getBool(e: JsonElement?): Boolean? = e.bool
fun getObj(e: JsonElement?): JsonObject? = e.obj
fun getArr(e: JsonElement?): JsonArray? = e.arr

/** An object from key/value pairs; values go through [toJsonElement], a null value stays as JsonNull. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.associate { (k, v) -> k to v.toJsonElement() })

/**
 * Kotlin value to JSON: JsonElement as is, strings, numbers, booleans, enums (by name), maps (keys
 * as text), lists and arrays. Any other type throws IllegalArgumentException.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    // JsonElement is matched before Map and Iterable, since JsonObject is a Map and JsonArray a
    // List; this way they are returned as they are, not rebuilt. A null map key becomes the text
    // "null".
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Char -> JsonPrimitive(toString())
    is Enum<*> -> JsonPrimitive(name)
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    is Array<*> -> JsonArray(map { it.toJsonElement() })
    else -> throw IllegalArgumentException("no JSON form for ${this::class.qualifiedName}")
}

/**
 * Renamed because the extension above compiles to the same JVM signature.
 */
@JvmName("toJsonElementOf")
fun toJsonElement(value: Any?): JsonElement = value.toJsonElement()

/** A copy of this object with [key] set to [value]; a null value removes the key. */
fun JsonObject.with(key: String, value: JsonElement?): JsonObject =
    JsonObject(if (value == null) this - key else this + (key to value))

/** Call forms of the readers; [arr] reads a missing or non-array value as an empty list. */
@JvmName("strCall") fun JsonElement?.str(): String? = str
@JvmName("longCall") fun JsonElement?.long(): Long? = long
/**
 * Unlike the arr property, never null: a missing or non-array value gives an empty list, so for
 * {"a":1}, ["a"].arr() is [].
 */
@JvmName("arrCall") fun JsonElement?.arr(): List<JsonElement> = arr ?: emptyList()
