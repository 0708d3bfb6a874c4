package com.zenmerex.app.ui

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.platform.PlatformInfo
import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.roundToInt

/**
 * Shared pieces for the web-rendered scenes: the page addresses, the asset allow-list, and the
 * two message channels.
 *
 *  - Compose calls **in** to a page by evaluating the script built by [call]; and
 *  - the page calls **out** with JSON `{ "method": ..., "payload": ... }`, read by [parseMessage].
 */
object WebScene {
    /**
     * The pages are served from a `.invalid` name rather than from `file://`, so the address
     * resolves to nothing on any network.
     */
    const val HOST = "scene.zenmerex.invalid"
    const val ORIGIN = "https://$HOST/"

    /** The top-level folders that may be served. */
    val FOLDERS = listOf("three", "avatar3d", "connectome3d")

    /** Every file the scenes need, by path under [ORIGIN]. */
    val FILES = listOf(
        "three/three.min.js",
        "avatar3d/index.html",
        "avatar3d/viewer.min.js",
        "avatar3d/models/coral.glb",
        "connectome3d/index.html",
        "connectome3d/scene.min.js"
    )

    /** The address of [folder]'s page; params with a null value are left out, and the app version is always added. */
    fun pageUrl(folder: String, params: List<Pair<String, String?>> = emptyList()): String {
        // Null values are dropped before encoding, so the `!!` below never fails, and "v" always
        // comes last.
        val all = params.filter { it.second != null } + ("v" to PlatformInfo.versionName)
        // The query always starts with "?" because "v" is always present. Keys are not encoded;
        // values use form encoding, so "b c" becomes "b+c".
        val query = all.joinToString(prefix = "?", separator = "&") { (k, v) ->
            "$k=${URLEncoder.encode(v!!, "UTF-8")}"
        }
        return "$ORIGIN$folder/index.html$query"
    }

    /**
     * The path of a request for one of the [FOLDERS], or `null`.
     *
     * Paths that are empty, climb with `..`, contain a backslash, or lie outside the folder
     * allow-list are refused.
     */
    fun assetFor(url: String): String? {
        // ORIGIN ends in "/", so a host that only begins with HOST, such as
        // "scene.zenmerex.invalid.x", is refused.
        if (!url.startsWith(ORIGIN)) {
            return null
        }
        // The query and fragment are cut off first, so "avatar3d/index.html?v=1#top" is checked
        // and returned as "avatar3d/index.html".
        val raw = url.removePrefix(ORIGIN).substringBefore('?').substringBefore('#')
        // Any "..", even within a file name such as "a..b.js", is refused.
        if (raw.isEmpty() || ".." in raw || '\\' in raw) return null
        // The first segment must equal a listed folder exactly; "threex/a.js" is refused.
        if (raw.substringBefore('/') !in FOLDERS) return null
        // A folder and a file within it, always: "avatar3d/index.html"; a bare folder name is refused.
        if ('/' !in raw) return null
        return raw
    }

    /**
     * The extension is matched ignoring case; a name without a dot is matched as a whole and
     * usually falls to octet-stream.
     */
    fun mimeOf(path: String): String =
        when (path.substringAfterLast('.').lowercase()) {
            "html" -> "text/html"
            "js"   -> "text/javascript"
            "glb"  -> "model/gltf-binary"
            "jpg", "jpeg" -> "image/jpeg"
            "png"  -> "image/png"
            else   -> "application/octet-stream"
        }

    /** Whether the asset is served as text rather than as bytes. */
    fun isText(path: String): Boolean =
        path.endsWith(".html") || path.endsWith(".js")

    /** The `method` and `payload` of a message from a page, or `null` if it cannot be read. */
    fun parseMessage(json: String): Pair<String, JsonElement?>? = runCatching {
        val o = HJson.parseToJsonElement(json)
        // If no method string can be read, the result is null rather than a pair.
        o["method"].getStr()?.let { it to o["payload"] }
    }.getOrNull()

    /** A script calling `window.<obj>.<fn>(args)` if that object exists; each argument is written as a JSON literal. */
    fun call(obj: String, fn: String, vararg args: JsonElement): String =
        // obj and fn are inserted as they are; args are encoded as JSON.
        "window.$obj&&window.$obj.$fn(${args.joinToString(",") { HJson.encodeToString(JsonElement.serializer(), it) }})"
}

/** "#rrggbb"; the alpha is dropped. */
fun Color.webHex(): String {
    val argb = toArgb()
    // The mask keeps only the low 24 bits; padStart keeps leading zeros, so pure blue gives
    // "#0000ff".
    return "#${(argb and 0xFFFFFF).toString(16).padStart(6, '0')}"
}

/** "rgba(r,g,b,a)", with the alpha rounded to three decimals. */
fun Color.webRgba(): String =
    "rgba(${(red * 255).roundToInt()},${(green * 255).roundToInt()},${(blue * 255).roundToInt()}," +
        "${((alpha * 1000).roundToInt()) / 1000.0})"
