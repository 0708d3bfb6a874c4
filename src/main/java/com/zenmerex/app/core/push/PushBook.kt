package com.zenmerex.app.core.push

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.notify.NotifyCategory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The "book" the gateway needs to decrypt your chats itself: each chat's id,
 * its symmetric key, a readable title, and a section.
 *
 * We only include chats that are actually encrypted on-device. A chat without
 * an AES cipher is left out.
 */
object PushBook {

    /** One chat's worth of data the gateway needs to read it. */
    data class Chat(
        val id: String,
        val key: ByteArray,
        val title: String,
        val section: NotifyCategory,
        /**
         * Whether this chat delivers the decrypted message text in the
         * notification body.
         */
        val preview: Boolean,
        /**
         * Whether this chat's message notifications play a device sound.
         */
        val sound: Boolean = true,
        /**
         * This chat's avatar. Null when there is none.
         */
        val avatar: String? = null,
    )

    /**
     * Build the book from current sessions. [title] decides the readable name;
     * [preview] decides whether a chat's plaintext is preserved for the gateway
     * to put in the notification body. [sound] decides whether a chat's
     * notifications sound. [avatar] supplies each chat's avatar; [settings]
     * feeds the lookup of each chat's section.
     */
    fun chats(
        sessions: Collection<SessionInfo>,
        title: (SessionInfo) -> String,
        preview: (NotifyCategory) -> Boolean,
        sound: (NotifyCategory) -> Boolean = { true },
        avatar: (SessionInfo) -> String? = { null },
        settings: JsonObject? = null,
    ): List<Chat> = sessions.mapNotNull { session ->
        val key = (session.cipher as? ContentCipher.Aes)?.key ?: return@mapNotNull null
        // The section is looked up once and passed to both [preview] and [sound], so a chat's body
        // text and its sound always follow the same section.
        val section = NotifyCategory.of(session, settings)
        // Only AES sessions reach this point. Any other cipher, or none, returned null above, so
        // that chat is left out of the book entirely.
        Chat(
            id = session.id,
            key = key,
            title = title(session),
            section = section,
            preview = preview(section),
            sound = sound(section),
            avatar = avatar(session),
        )
    }

    /**
     * The push document, ready to write verbatim. It carries the gateway URL,
     * its token, the phone's own agent id and one entry per chat.
     */
    fun json(serverUrl: String, token: String, me: String?, chats: List<Chat>): JsonObject = jsonOf(
        "v" to 1,
        // Without a trailing slash.
        "server" to serverUrl.trimEnd('/'),
        "token" to token,
        "me" to me,
        // Sorted so the output is stable.
        "chats" to chats.sortedBy { it.id }.associate { chat ->
            chat.id to JsonObject(
                jsonOf(
                    "k" to B64.enc(chat.key),
                    "t" to chat.title,
                    "s" to chat.section.key,
                    "p" to chat.preview,
                    "a" to chat.sound,
                ) +
                    // Only present when the chat has an avatar.
                    (chat.avatar?.let { mapOf("av" to JsonPrimitive(it)) } ?: emptyMap()) +
                    // Chats outside Work carry the lock notice for their title.
                    (
                        if (chat.section != NotifyCategory.Work) {
                            // The notice is built from this chat's own title, so each entry
                            // carries lock text that matches its readable name.
                            mapOf("n" to JsonPrimitive(AppLock.lockedNotice(chat.title)))
                        } else {
                            // Work chats get no "n" key at all rather than a null value, because
                            // merging an empty map adds nothing.
                            emptyMap()
                        }
                        ),
            )
        },
    )
}
