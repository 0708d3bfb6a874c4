package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Typeface
import com.zenmerex.app.core.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr

/**
 * The bundled colour emoji font, as a Compose [FontFamily].
 *
 * The font is built once, off the main thread, and kept in [family]. On Windows
 * it is only used if it actually draws in colour there; otherwise the system's
 * emoji stay and loading is not tried again.
 */
object EmojiFont {

    const val PATH = "emoji/Noto-COLRv1-emojicompat.ttf"
    var family by mutableStateOf<FontFamily?>(null)
        private set

    private val lock = Mutex()
    /** Set once the font turned out not to draw in colour here; [load] then gives up. */
    @Volatile private var unusable = false

    fun preload() { CoroutineScope(Dispatchers.IO).launch { load() } }

    /**
     * The lock makes concurrent callers wait, so the font is built at most once at a time and
     * later callers get the cached family.
     */
    suspend fun load(): FontFamily? = lock.withLock {
        if (unusable) return null
        family?.let { return it }
        val built = withContext(Dispatchers.IO) {
            // Any failure, such as a missing resource, bad font data or the colour check, is
            // logged and gives null; family stays null, so a later call retries unless unusable is
            // set.
            runCatching { make() }.onFailure { AppLog.w("Emoji", "font: ${it.message}") }.getOrNull()
        }
        if (built != null) family = built
        return built
    }

    private fun make(): FontFamily {
        val catalog = EmojiCatalogCache.load { resource("emoji/emoji.txt").decodeToString() }
        // Loads the catalog and reads its presentation; the value isn't used here.
        catalog?.presentation
        val typeface = FontMgr.default.makeFromData(Data.makeFromBytes(resource(PATH)))
            ?: error("$PATH is not a font")
        if (WINDOWS && !drawsColourEmoji(typeface)) {
            // This is set before throwing so every later load returns null at once.
            unusable = true
            error("Noto colour emoji are not drawn on this computer; the system's emoji stay")
        }
        return FontFamily(Typeface(typeface, "ZenmeRex Emoji"))
    }

    /**
     * The leading slash resolves from the classpath root; a missing resource throws here.
     */
    private fun resource(path: String): ByteArray =
        EmojiFont::class.java.getResourceAsStream("/$path")!!
            .use { it.readBytes() }
}
