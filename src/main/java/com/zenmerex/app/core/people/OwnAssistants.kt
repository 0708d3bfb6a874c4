package com.zenmerex.app.core.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonObject

/**
 * The user's own assistants: their private bot chats and the groups made
 * from them in the assistant picker.
 *
 * A group's media is an assistants-picker URL ([FACE_SCHEME] + id).
 */
object OwnAssistants {

    /** Group media pointing at an assistants-picker avatar. */
    const val FACE_SCHEME = "assistant:"

    /** The assistants-picker id a group face points at, or null. */
    fun packOf(url: String?): String? =
        url?.takeIf { it.startsWith(FACE_SCHEME) }?.removePrefix(FACE_SCHEME)

    /** The face url of an avatar. */
    fun faceUrl(pack: String?): String = "$FACE_SCHEME${pack.orEmpty()}"

    /**
     * The bots that live here, by id, each with its assistant key, from
     * settings.`zenmerexMyAssistantsV1`. Records without an assistant or a claim are skipped.
     */
    fun botKeys(settings: JsonObject?): Map<String, String> {
        // A missing or non-object setting gives no bots, so every bot check below comes out false.
        val records = settings["homeagentMyAssistantsV1"] as? JsonObject ?: return emptyMap()
        return records.mapNotNull { (id, it) ->
            val assistant = it["assistant"].getStr()?.ifBlank { null } ?: return@mapNotNull null
            // Unlike the assistant, the claim is not checked for blank; only a null claim drops
            // the record.
            if (it["claim"].getStr() == null) null else id to assistant
        }.toMap()
    }

    /**
     * The assistants that live here, each under the id of its bot.
     */
    fun bots(settings: JsonObject?, sessions: Collection<SessionInfo>): Map<String, Assistants.Assistant> {
        val keys = botKeys(settings)
        if (keys.isEmpty()) return emptyMap()
        // If two assistants share an avatar key, associateBy keeps the last one listed.
        val byKey = Assistants.list(sessions, settings).associateBy { Assistants.avatarKey(it.session) }
        // Bots whose key matches no listed assistant are dropped.
        return keys.mapNotNull { (id, key) -> byKey[key]?.let { id to it } }.toMap()
    }

    /** The id of this assistant's bot, or null. */
    fun botOf(settings: JsonObject?, a: Assistants.Assistant): String? {
        val key = Assistants.avatarKey(a.session) ?: return null
        // If several bots share one key, the first entry in iteration order wins.
        return botKeys(settings).entries.firstOrNull { it.value == key }?.key
    }

    /**
     * A chat of the assistant mailbox: a group made from assistants, or a
     * private chat with one of [bots].
     */
    fun isOwnChat(s: SessionInfo, bots: Set<String>, myId: String? = null): Boolean {
        if (!People.isChat(s)) return false
        // A group never counts through its bot members; only the made-in-assistants flag decides.
        if (People.isGroup(s)) return PeopleGroups.madeInAssistants(s.metadata)
        // A private assistant chat stands for an assistant.
        return bots.isNotEmpty() && isBotChat(s, bots)
    }

    /** The private chat with an assistant, and not a chat among people. */
    fun isBotChat(s: SessionInfo, bots: Set<String>): Boolean {
        // One member in bots is enough; other members in the chat do not exclude it.
        if (!People.isChat(s) || People.isGroup(s)) return false
        return People.members(s.metadata).any { it.id in bots }
    }

    /** The group chats of the assistant mailbox. */
    fun chats(sessions: Collection<SessionInfo>, settings: JsonObject?, myId: String? = null): List<SessionInfo> {
        val bots = botKeys(settings).keys
        // Private bot chats are filtered out here; ownBusiness keeps them.
        return People.visibleChats(sessions, settings).filter { People.isGroup(it) && isOwnChat(it, bots, myId) }
    }

    /**
     * All visible chats of the assistant mailbox: groups made from assistants
     * and private bot chats.
     */
    fun ownBusiness(sessions: Collection<SessionInfo>, settings: JsonObject?): List<SessionInfo> {
        val bots = botKeys(settings).keys
        return People.visibleChats(sessions, settings).filter { isOwnChat(it, bots) }
    }

    /** This assistant's chat: the first visible private chat with its bot. */
    fun botChat(sessions: Collection<SessionInfo>, settings: JsonObject?, a: Assistants.Assistant): SessionInfo? {
        val bot = botOf(settings, a) ?: return null
        // Only this assistant's bot matches, so chats with other bots of this client are skipped.
        return People.visibleChats(sessions, settings).firstOrNull { isBotChat(it, setOf(bot)) }
    }

    /**
     * The assistant behind a private bot chat, or null when the chat is not
     * one of this client's bot chats.
     */
    fun assistantOfBotChat(s: SessionInfo, settings: JsonObject?, sessions: Collection<SessionInfo>): Assistants.Assistant? {
        val keys = botKeys(settings)
        // The member check runs before bots(), which lists every assistant.
        if (keys.isEmpty() || !isBotChat(s, keys.keys)) return null
        val assistants = bots(settings, sessions)
        return People.members(s.metadata).firstNotNullOfOrNull { assistants[it.id] }
    }

    /**
     * The title of a chat, as [People] names it.
     */
    fun chatTitle(s: SessionInfo, myId: String?, names: Map<String, String>): String =
        People.chatName(s, myId, names)
}
