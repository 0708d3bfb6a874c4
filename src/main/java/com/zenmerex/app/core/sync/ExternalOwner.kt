package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A live Claude session running outside this app — Claude Desktop, Cowork, VS Code or the
 *  command window — on the same conversation, as read from the sync metadata. Two Claudes in one
 *  chat don't see each other's messages. */
data class ExternalOwner(val entrypoint: String?, val status: String?, val pid: Long? = null) {
    /** The owner reads as idle and a process id is known. */
    val idle: Boolean get() = status == "idle" && pid != null

    /** "in Cowork" — where the same conversation is open. */
    val where: String get() = when (entrypoint) {
        "local-agent", "remote_cowork" -> "в Cowork"
        "claude-vscode" -> "в VS Code"
        "cli" -> "в окне команд"
        "claude-desktop-3p", "remote_desktop", "claude-desktop" -> "в Claude Desktop"
        else -> "в другой программе Claude"
    }

    /** The owner's current activity; null when no known activity is reported. */
    val doing: String? get() = when (status) {
        "busy" -> "отвечает"
        "shell" -> "выполняет команду"
        "waiting" -> "ждёт подтверждения"
        else -> null
    }

    /** Title such as "открыт в VS Code · отвечает". */
    val label: String get() = listOfNotNull("открыт " + where, doing).joinToString(" · ")

    /** What the user must do to close the same conversation there. */
    val howToClose: String get() = when (entrypoint) {
        "cli" -> "выйдите из Claude в окне команд (/exit)"
        "claude-vscode" -> "закройте этот чат в VS Code"
        "claude-desktop-3p", "remote_desktop",
        "claude-desktop" -> "закройте этот чат в Claude Desktop или выйдите из Claude Desktop"
        else -> "закройте этот чат там"
    }

    companion object {
        /** Error code when the conversation is busy in an external window. */
        const val ERROR = "external_owner_running"

        /** Hint shown while Claude is answering there. */
        const val BUSY_HINT = "Claude там сейчас отвечает — дождитесь ответа или остановите его на ПК"

        /**
         * A null element gives null, not an owner with all fields null.
         */
        fun of(e: JsonElement?): ExternalOwner? = e?.obj?.let {
            ExternalOwner(it["entrypoint"].str, it["status"].str, it["pid"].long)
        }

        /** Warning shown before taking the chat over from the external owner. */
        fun takeWarning(owner: ExternalOwner): String =
            "Чат закроется ${owner.where}, переписка сохранится: всё, что там было, продолжится " +
                "здесь, в том же чате. Переписка общая: откроете чат там снова — Claude увидит и сообщения отсюда."

        /** The Claude-native session id and its source — or null when there is none. The source
         *  comes from the direct session first, then the import's own, else a claudeConfig default. */
        fun nativeOf(
            metadata: JsonObject?,
            agentId: String?
        ): Pair<String, JsonObject>? {
            val direct = metadata.get("directSessionV1")
            val import = metadata.get("externalHistoryImportV1")
            val provider = direct.get("providerId").str
                ?: import.get("providerId").str ?: agentId
            // The agentId is used only when neither the direct session nor the import names a
            // provider. Any provider other than "claude" gives null, even when a session id
            // exists.
            if (provider != "claude") return null
            // A top-level claudeSessionId wins over both remoteSessionIds. With no id anywhere the
            // result is null, even for a claude provider. For example, the import names "claude"
            // and claudeSessionId is "abc", so the id is "abc" whatever the import's
            // remoteSessionId says.
            val remoteId = metadata.get("claudeSessionId").str
                ?: direct.get("remoteSessionId").str
                ?: import.get("remoteSessionId").str
                ?: return null
            // The source is chosen apart from the id, so the id can come from the metadata top
            // level while the source comes from the import.
            val source = direct.get("source").obj
                ?: import.get("source").obj
                ?: jsonOf("kind" to "claudeConfig")
            return remoteId to source
        }
    }
}
