/*
 * Provides interface texts as Compose Resources StringResource values backed by a single strings
 * file on the classpath. Every Res.string property asks the shared ResourceStrings. On first use,
 * it splits the file into lines and files each line's byte offset and length under the name in its
 * second field. After that it hands out one cached StringResource per name.
 */
package zenmerex.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Тексты интерфейса из ресурса `composeResources/zenmerex.shared.generated.resources/values/strings.commonMain.cvr`
 * (одна строка на текст: `string|имя|текст в Base64`, как его читает Compose Resources).
 */
object Res {
    /**
     * Empty; it exists only as the receiver for the text properties at the end of the file.
     */
    object string
}

/**
 * Every property shares this one instance, so the file is scanned only once and each name always
 * maps to the same object.
 */
private val strings = ResourceStrings("composeResources/zenmerex.shared.generated.resources/values/strings.commonMain.cvr")

/** Ищет строки файла строк и отдаёт [StringResource] по имени, один на имя. */
@OptIn(InternalResourceApi::class)
class ResourceStrings(private val path: String) {
    // Guarded by the synchronized get. An entry is created on the first request for a name and
    // reused afterwards.
    private val found = HashMap<String, StringResource>()
    private val items: Map<String, ResourceItem> by lazy {
        // A missing resource gives an empty array, so nothing is found and every lookup fails
        // later in get, not here.
        val bytes = Res::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() } ?: ByteArray(0)
        val out = HashMap<String, ResourceItem>()
        var start = 0
        // The loop runs up to bytes.size inclusive so the final line is closed even without a
        // trailing newline. Example: "s|a|X\ns|b|Y" (11 bytes) gives "a" at offset 0 with length 5
        // and "b" at offset 6 with length 5; the second entry is recorded when i reaches 11.
        for (i in 0..bytes.size) {
            if (i < bytes.size && bytes[i] != '\n'.code.toByte()) continue
            // Empty lines are skipped, including the one after a trailing newline.
            if (i > start) {
                // The name is the field between the first and second bars. A line with no bar
                // gives null and is dropped, and if a name repeats, its last line wins.
                val key = String(bytes, start, i - start, Charsets.UTF_8).split('|').getOrNull(1)
                // The item points at the raw bytes of the whole line, not at decoded text, and
                // carries no qualifiers.
                if (key != null) out[key] = ResourceItem(emptySet(), path, start.toLong(), (i - start).toLong())
            }
            start = i + 1
        }
        out
    }

    @Synchronized
    operator fun get(key: String): StringResource =
        found.getOrPut(key) { StringResource("string:$key", key, setOf(items[key] ?: error("no text $key in $path"))) }
}

val Res.string.btn_cancel: StringResource get() = strings["btn_cancel"]
val Res.string.dictation_discard_recording: StringResource get() = strings["dictation_discard_recording"]
val Res.string.dictation_drop_title: StringResource get() = strings["dictation_drop_title"]
val Res.string.dictation_keep_recording: StringResource get() = strings["dictation_keep_recording"]
val Res.string.dictation_recorded_duration: StringResource get() = strings["dictation_recorded_duration"]
val Res.string.mcp_import_command_hint: StringResource get() = strings["mcp_import_command_hint"]
val Res.string.mcp_import_env_hint: StringResource get() = strings["mcp_import_env_hint"]
val Res.string.mcp_import_name_hint: StringResource get() = strings["mcp_import_name_hint"]
val Res.string.mcp_import_url_hint: StringResource get() = strings["mcp_import_url_hint"]
val Res.string.note_finish: StringResource get() = strings["note_finish"]
val Res.string.note_move: StringResource get() = strings["note_move"]
val Res.string.note_picture_failed: StringResource get() = strings["note_picture_failed"]
val Res.string.note_picture_label: StringResource get() = strings["note_picture_label"]
val Res.string.note_share: StringResource get() = strings["note_share"]
val Res.string.note_to_task: StringResource get() = strings["note_to_task"]
val Res.string.onb2_device_remembered: StringResource get() = strings["onb2_device_remembered"]
val Res.string.onb2_title: StringResource get() = strings["onb2_title"]
val Res.string.onb_demo: StringResource get() = strings["onb_demo"]
val Res.string.podcast_empty: StringResource get() = strings["podcast_empty"]
