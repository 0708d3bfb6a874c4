/*
 * Converts a ChatLook to and from a JSON object, and encode and decode carry that object as a
 * string. toJson writes every wallpaper field plus the outgoing bubble colors. fromJson reads them
 * back and falls back to defaults for missing or malformed fields.
 */
package com.zenmerex.app.ui.theme

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** JSON-сериализация внешности чата (обоев): тип, палитра, рисунок, картинка, интенсивность, тонировка,
 * размытие, фон, цвет «моих» пузырьков. */
object ChatLooks {
    private fun colorsJson(c: List<Long>) = JsonArray(c.map { JsonPrimitive(it) })
    /**
     * A non-array input gives an empty list, and elements that are not numeric primitives are
     * dropped, so [1,"x",3] gives [1,3].
     */
    private fun colorsOf(e: JsonElement?): List<Long> =
        (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() } ?: emptyList()
    private fun JsonObject.str(k: String): String? = (get(k) as? JsonPrimitive)?.content

    fun toJson(look: ChatLook): JsonObject {
        val w = look.wallpaper
        return buildJsonObject {
            put("kind", JsonPrimitive(w.kind.name))
            put("colors", colorsJson(w.colors))
            w.pattern?.let { put("pattern", JsonPrimitive(it)) }
            w.image?.let { put("image", JsonPrimitive(it)) }
            put("intensity", JsonPrimitive(w.intensity))
            put("dim", JsonPrimitive(w.dim))
            // Blur and back are written only when set, because fromJson's defaults of 0 and an
            // empty list restore the same values.
            if (w.blur > 0f) put("blur", JsonPrimitive(w.blur))
            if (w.back.isNotEmpty()) put("back", colorsJson(w.back))
            put("out", colorsJson(look.outColors))
        }
    }

    fun fromJson(e: JsonElement?): ChatLook {
        // Input that is not an object gives a default ChatLook.
        val o = e as? JsonObject ?: return ChatLook()
        // An unknown kind name makes valueOf throw, and the catch turns it into Plain. Intensity
        // defaults to 0.5 and dim defaults to 0, and neither is clamped. Blur is clamped, so a
        // stored 1.7 reads back as 1.0.
        return ChatLook(
            wallpaper = Wallpaper(
                kind = runCatching { Wallpaper.Kind.valueOf(o.str("kind") ?: "Plain") }.getOrDefault(Wallpaper.Kind.Plain),
                colors = colorsOf(o["colors"]),
                pattern = o.str("pattern"),
                image = o.str("image"),
                intensity = o.str("intensity")?.toFloatOrNull() ?: 0.5f,
                dim = o.str("dim")?.toFloatOrNull() ?: 0f,
                blur = o.str("blur")?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f,
                back = colorsOf(o["back"]),
            ),
            outColors = colorsOf(o["out"]),
        )
    }

    fun encode(look: ChatLook): String = toJson(look).toString()
    /**
     * Null input gives a default ChatLook, and so does any exception from parsing or from
     * fromJson.
     */
    fun decode(s: String?): ChatLook = runCatching { if (s == null) ChatLook() else fromJson(HJson.parseToJsonElement(s)) }.getOrDefault(ChatLook())
}
