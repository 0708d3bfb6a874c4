package com.zenmerex.app.ui.theme

import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.ui.GlassKind
import com.zenmerex.app.ui.GlassMode
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.GlassZone
import com.zenmerex.app.ui.GlassZones
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * JSON (de)serialization for user-built themes, hand-rolled with kotlinx.serialization's
 * `JsonArray`/`JsonObject`. Wallpaper back colors are left out of the main JSON and kept, together
 * with the style pack, in a separate extras object keyed by theme id.
 */
object CustomThemes {
    /**
     * Each theme is written with its brand's accent and onAccent pairs pinned as explicit
     * overrides. fromJson strips them again while they still equal the palette, so a round trip
     * leaves the overrides unchanged.
     */
    fun toJson(list: List<CustomTheme>): String = hJson.encodeToString(
        JsonElement.serializer(),
        JsonArray(list.map { it.copy(choice = it.choice.forOlder()) }.map { t ->
            buildJsonObject {
                put("id", JsonPrimitive(t.id))
                put("name", JsonPrimitive(t.name))
                put("light", JsonPrimitive(t.choice.light))
                put("dark", JsonPrimitive(t.choice.dark))
                put("brand", JsonPrimitive(t.choice.brand))
                put("lookLight", ChatLooks.toJson(t.choice.lookLight.withoutBack()))
                put("lookDark", ChatLooks.toJson(t.choice.lookDark.withoutBack()))
                put("direction", JsonPrimitive(t.choice.direction.name))
                if (t.choice.dynamic) put("dynamic", JsonPrimitive(true))
                // Token name -> [light, dark]; a missing side is written as null.
                put("overrides", buildJsonObject {
                    t.choice.overrides.forEach { (key, pair) ->
                        put(key.name, JsonArray(listOf(
                            pair.first?.let { JsonPrimitive(it) } ?: JsonNull,
                            pair.second?.let { JsonPrimitive(it) } ?: JsonNull)))
                    }
                })
            }
        })
    )

    fun fromJson(json: String?): List<CustomTheme> {
        if (json == null) return emptyList()
        // Null, malformed or non-array input yields an empty list rather than an error.
        val array = runCatching { hJson.parseToJsonElement(json) as JsonArray }.getOrNull() ?: return emptyList()
        fun JsonObject.str(k: String) = (this[k] as JsonPrimitive).content
        // Each theme is decoded inside its own runCatching. A theme missing id, name, light, dark
        // or brand, or holding a non-string there, is dropped alone, and the rest still load.
        return array.mapNotNull { el ->
            runCatching {
                val o = el as JsonObject
                val overrides = (o["overrides"] as? JsonObject).orEmpty().mapNotNull { (k, v) ->
                    val key = runCatching { TokenKey.valueOf(k) }.getOrNull() ?: return@mapNotNull null
                    val arr = v as JsonArray
                    // A missing, null or non-numeric side becomes null, matching the null that
                    // toJson writes for an unset side.
                    fun n(i: Int) = (arr.getOrNull(i) as? JsonPrimitive)?.content?.toLongOrNull()
                    key to (n(0) to n(1))
                }.toMap()
                val direction = runCatching {
                    GradientDirection.valueOf((o["direction"] as JsonPrimitive).content)
                }.getOrDefault(GradientDirection.Horizontal)
                // toJson writes "dynamic" only when it is true, so an absent key reads as false.
                val dynamic = (o["dynamic"] as? JsonPrimitive)?.content == "true"
                // Drop stored overrides that just repeat the brand colors so they keep tracking the brand.
                CustomTheme(o.str("id"), o.str("name"), ThemeChoice(
                    o.str("light"), o.str("dark"), o.str("brand"),
                    overrides = overrides,
                    lookLight = ChatLooks.fromJson(o["lookLight"]),
                    lookDark = ChatLooks.fromJson(o["lookDark"]),
                    direction = direction,
                    dynamic = dynamic,
                    style = styleOf(o["style"]),
                ).fromOlder())
            }.getOrNull()
        }
    }

    /**
     * Writes the brand palette's accent/onAccent pair into [overrides] for each of the two tokens
     * that isn't already overridden. Themes without a known brand are returned unchanged.
     */
    private fun ThemeChoice.forOlder(): ThemeChoice {
        val palette = TelegramThemes.brands.find { it.id == brand } ?: return this
        val pinned = buildMap {
            // Only tokens the user hasn't overridden are pinned, so `overrides + pinned` never
            // replaces a user value.
            if (TokenKey.Accent !in overrides) put(TokenKey.Accent, palette.light to palette.dark)
            if (TokenKey.OnAccent !in overrides) put(TokenKey.OnAccent, palette.onLight to palette.onDark)
        }
        return copy(overrides = overrides + pinned)
    }

    /**
     * Strips accent/onAccent overrides so they resolve from their brand palette again. Only strips a
     * value that exactly equals the brand palette's own (light, dark) pair — a real customization is
     * kept.
     */
    private fun ThemeChoice.fromOlder(): ThemeChoice {
        val palette = TelegramThemes.brands.find { it.id == brand } ?: return this
        var o = overrides
        // This is an exact Pair comparison. An override of (palette.light, null) or with one
        // changed side is kept.
        if (o[TokenKey.Accent] == (palette.light to palette.dark)) o = o - TokenKey.Accent
        if (o[TokenKey.OnAccent] == (palette.onLight to palette.onDark)) o = o - TokenKey.OnAccent
        return copy(overrides = o)
    }

    /** The look with its wallpaper back colors cleared; those are stored in the extras instead. */
    private fun ChatLook.withoutBack(): ChatLook =
        if (wallpaper.back.isEmpty()) this else copy(wallpaper = wallpaper.copy(back = emptyList()))

    // ---- style pack (one optional object per theme id) ----
    // Stored as its own JSON object keyed by theme id: { themeId: { style:{…}, backLight:[…], backDark:[…] } }.

    fun extrasJson(list: List<CustomTheme>): String = buildJsonObject {
        // Every theme gets an entry, even without a style. The back lists are always written,
        // possibly empty.
        list.forEach { t ->
            put(t.id, buildJsonObject {
                t.choice.style?.let { put("style", styleJson(it)) }
                put("backLight", JsonArray(t.choice.lookLight.wallpaper.back.map { JsonPrimitive(it) }))
                put("backDark", JsonArray(t.choice.lookDark.wallpaper.back.map { JsonPrimitive(it) }))
            })
        }
    }.toString()

    /** Merges the style pack back onto the themes decoded from [json]; absent extras → themes unchanged. */
    fun fromJson(json: String?, extras: String?): List<CustomTheme> {
        // The main JSON was written without wallpaper back colors, so they are restored here from
        // the extras.
        val list = fromJson(json)
        if (extras == null) return list
        val by = runCatching { hJson.parseToJsonElement(extras) as JsonObject }.getOrNull() ?: return list
        return list.map { t ->
            val o = by[t.id] as? JsonObject ?: return@map t
            val c = t.choice
            // Missing or non-object style in the extras keeps whatever style the main JSON
            // produced.
            val style = styleOf(o["style"]) ?: c.style
            // An absent backLight or backDark key yields an empty list, replacing any back colors
            // already on the look.
            t.copy(choice = c.copy(
                lookLight = c.lookLight.copy(wallpaper = c.lookLight.wallpaper.copy(back = o["backLight"].toColors())),
                lookDark = c.lookDark.copy(wallpaper = c.lookDark.wallpaper.copy(back = o["backDark"].toColors())),
                style = style
            ))
        }
    }

    /**
     * A non-array yields an empty list. Entries that aren't integer strings are dropped, not
     * defaulted.
     */
    private fun JsonElement?.toColors(): List<Long> =
        (this as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()

    private fun styleJson(s: ThemeStyle): JsonObject = buildJsonObject {
        put("font", JsonPrimitive(s.font))
        put("agentBubbles", JsonPrimitive(s.agentBubbles))
        put("glass", glassJson(s.glass))
        put("bubbleGlass", glassJson(s.bubbleGlass))
        // Per-zone glass overrides (only zones the user set): zone name -> knob object; omitted when empty.
        if (s.glassZones.own.isNotEmpty()) put("glassZones", buildJsonObject {
            s.glassZones.own.forEach { (zone, g) -> put(zone.name, glassJson(g)) }
        })
    }

    private fun styleOf(e: JsonElement?): ThemeStyle? {
        val o = e as? JsonObject ?: return null
        // Per-zone glass overrides: a zone absent from the JSON just isn't overridden, and an unknown
        // zone name is ignored.
        val zonesObj = o["glassZones"] as? JsonObject
        val glassZones = zonesObj?.let {
            GlassZones(GlassZone.entries.mapNotNull { zone -> it[zone.name]?.let { g -> zone to glassOf(g) } }.toMap())
        } ?: GlassZones()
        return ThemeStyle(
            font = (o["font"] as? JsonPrimitive)?.content ?: "system",
            agentBubbles = (o["agentBubbles"] as? JsonPrimitive)?.content == "true",
            glass = glassOf(o["glass"]),
            bubbleGlass = glassOf(o["bubbleGlass"]),
            glassZones = glassZones,
        )
    }

    private fun glassJson(g: GlassPrefs): JsonObject = buildJsonObject {
        put("mode", JsonPrimitive(g.mode.name))
        put("kind", JsonPrimitive(g.kind.name))
        put("opacity", JsonPrimitive(g.opacity))
        put("frost", JsonPrimitive(g.frost))
        // The JSON keys differ from the property names: "edge" holds refraction and "shine" holds
        // highlights. glassOf reads the same keys, so change both together.
        put("edge", JsonPrimitive(g.refraction))
        put("bend", JsonPrimitive(g.bend))
        put("shine", JsonPrimitive(g.highlights))
        put("dispersion", JsonPrimitive(g.dispersion))
    }

    /**
     * A missing or non-object value gives all defaults. Otherwise each knob falls back to its
     * default on its own when absent or unparsable.
     */
    private fun glassOf(e: JsonElement?): GlassPrefs {
        val o = e as? JsonObject ?: return GlassPrefs()
        val d = GlassPrefs()
        fun f(k: String, def: Float) = (o[k] as? JsonPrimitive)?.content?.toFloatOrNull() ?: def
        fun s(k: String) = (o[k] as? JsonPrimitive)?.content
        return GlassPrefs(
            mode = runCatching { GlassMode.valueOf(s("mode")!!) }.getOrDefault(d.mode),
            // missing or unknown ⇒ the default kind
            kind = runCatching { GlassKind.valueOf(s("kind")!!) }.getOrDefault(d.kind),
            opacity = f("opacity", d.opacity),
            frost = f("frost", d.frost),
            refraction = f("edge", d.refraction),
            bend = f("bend", d.bend),
            highlights = f("shine", d.highlights),
            dispersion = f("dispersion", d.dispersion),
        )
    }
}
