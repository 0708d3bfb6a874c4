package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.SystemFont
import com.zenmerex.app.core.emoji.EmojiCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop emoji support:
 *
 * 1. Loads the emoji catalogue off the main thread.
 *
 * 2. Warms the colour emoji font through the composition's `FontFamily.Resolver`, or loads it
 *    through [EmojiFont] when it is not available yet.
 *
 * 3. Supplies a plain system symbol font (Segoe UI Symbol on Windows, DejaVu Sans elsewhere).
 */

const val EMOJI_REPLACES_KEYBOARD = false

const val EMOJI_SPANS = true

/**
 * A missing os.name property counts as not Windows, so DejaVu Sans is chosen.
 */
internal val WINDOWS: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows")

val emojiFamily: FontFamily?
    get() = EmojiFont.family

// Monochrome system font for symbol glyphs.
val TextSymbolFamily: FontFamily? = FontFamily(SystemFont(if (WINDOWS) "Segoe UI Symbol" else "DejaVu Sans"))

@Composable
fun RegisterEmojiFont() {
    val resolver = LocalFontFamilyResolver.current
    val family = emojiFamily
    // Keyed on the resolver as well as the family, so a replaced resolver gets the family
    // resolved again.
    LaunchedEffect(resolver, family) {
        // A null family means the font is not loaded yet, so it is loaded. Otherwise resolving the
        // family warms it, and any failure from that is dropped by runCatching.
        if (family == null) EmojiFont.load() else runCatching { resolver.resolve(family) }
    }
}

@Composable
fun rememberEmojiCatalog(): EmojiCatalog? {
    // Starts from the cached catalogue; if there is none, reads the bundled resource on the IO
    // dispatcher and loads it through `EmojiCatalogCache`.
    return produceState<EmojiCatalog?>(EmojiCatalogCache.value) {
        // Loads only when the cache was empty at the start. A cached catalogue is returned without
        // reading the resource.
        if (value == null) {
            value = withContext(Dispatchers.IO) {
                EmojiCatalogCache.load {
                    EmojiCatalogCache::class.java.getResourceAsStream("/emoji/emoji.txt")!!
                        .use { it.readBytes().decodeToString() }
                }
            }
        }
    }.value
}
