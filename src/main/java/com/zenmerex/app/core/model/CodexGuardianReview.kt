package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.hJson
import kotlinx.serialization.json.JsonObject

/** Распознаёт сессии авторевью разрешений Codex (guardian). */
object CodexGuardianReview {
    /** Ключ маркера служебной сессии в metadata. */
    const val MARKER = "homeagentServiceSessionV1"

    /** Значение поля kind внутри маркера. */
    const val KIND = "codexGuardianReview"

    /** Заголовок сессии авторевью. */
    const val TITLE = "Проверка разрешения Codex"

    /** Начало текста guardian-prompt. */
    const val PREFIX =
        "The following is the Codex agent history whose request action you are assessing."

    /** Точно наш v1/kind по metadata. */
    fun marked(metadata: JsonObject?): Boolean =
        metadata["homeagentServiceSessionV1"]["v"].getLong() == 1L &&
            metadata["homeagentServiceSessionV1"]["kind"].getStr() == KIND

    /** Источник сессии: thread_source/threadSource = guardian_review,
     * source.subagent.other или source.internal = guardian. */
    fun hasSource(meta: JsonObject?): Boolean =
        meta["thread_source"].getStr() == "guardian_review" ||
            meta["threadSource"].getStr() == "guardian_review" ||
            meta["source"]["subagent"]["other"].getStr() == "guardian" ||
            meta["source"]["internal"].getStr() == "guardian"

    /** Маркер, источник в самой metadata или в её codexSessionMeta. */
    fun hasMetadata(metadata: JsonObject?): Boolean =
        marked(metadata) ||
            hasSource(metadata) ||
            hasSource(metadata["codexSessionMeta"].getObj())

    /** Записывает v1-маркер в metadata. */
    fun withMarker(metadata: JsonObject, remoteSessionId: String?, evidence: String): JsonObject {
        // marked() checks only v and kind, so changing either value stops sessions written here
        // from being recognised.
        val patch = jsonOf(
            "v" to 1,
            "kind" to KIND,
            "remoteSessionId" to remoteSessionId,
            "evidence" to evidence,
        )
        return metadata.with(MARKER, patch)
    }

    /** remoteSessionId импортированной Codex-сессии: directSessionV1 главнее,
     * externalHistoryImportV1 - запасной вариант. */
    fun importedId(metadata: JsonObject?): String? {
        val direct = metadata["directSessionV1"]
        if (direct["providerId"].getStr() == "codex") {
            // A codex direct entry without remoteSessionId falls through to the import entry
            // instead of returning null.
            direct["remoteSessionId"].getStr()?.let { return it }
        }
        val import = metadata["externalHistoryImportV1"]
        if (import["providerId"].getStr() == "codex") {
            return import["remoteSessionId"].getStr()
        }
        return null
    }

    /** Распознавание по тексту сессии без metadata: заголовок с префиксом гардиана,
     * каждое user-тело - строгий формат запроса ревью, а после первого из них есть
     * agent-тело с JSON-ответом risk_level/user_authorization/outcome/rationale.
     * Любой несовпадающий user-блок ⇒ обычная переписка, false. */
    fun legacy(title: String, bodies: List<JsonObject>): Boolean {
        if (!title.startsWith(PREFIX)) return false
        val users = bodies.filter { it["role"].getStr() == "user" }
        if (users.isEmpty()) return false
        for (body in users) {
            // Missing text becomes an empty string, which fails the prefix check, so that block
            // marks the session as ordinary.
            if (!isRequest(body["content"]["text"].getStr().orEmpty())) return false
        }
        // Only an agent reply after the first request counts; replies before it are ignored.
        val firstRequest = bodies.indexOf(users.first())
        return bodies.drop(firstRequest + 1).any { body ->
            if (body["role"].getStr() != "agent") return@any false
            val content = body["content"]
            val text = when (content["type"].getStr()) {
                "text" -> content["text"].getStr()
                "codex" -> {
                    val data = content["data"]
                    // Messages with a sidechainId are skipped, so only top-level agent output can
                    // count as the verdict.
                    if (data["type"].getStr() == "message" && data["sidechainId"].getStr() == null)
                        data["message"].getStr() else null
                }
                else -> null
            } ?: return@any false
            // Text that isn't a JSON object, or fails to parse, counts as no match instead of
            // throwing.
            runCatching { hJson.parseToJsonElement(text).getObj() }.getOrNull()?.let { value ->
                value["risk_level"].getStr() in setOf("low", "medium", "high", "critical") &&
                    value["user_authorization"].getStr() in setOf("low", "medium", "high", "unknown") &&
                    value["outcome"].getStr() in setOf("allow", "deny") &&
                    value["rationale"].getStr()?.isNotBlank() == true
            } ?: false
        }
    }

    /** Строгий формат user-блока с ревью: префикс, блок transcript, после него
     * APPROVAL REQUEST с разбираемым JSON-действием с непустым tool. */
    private fun isRequest(text: String): Boolean {
        if (!text.startsWith(PREFIX)) return false
        val transcriptStart = text.indexOf(">>> TRANSCRIPT START")
        val transcriptEnd = text.indexOf(">>> TRANSCRIPT END")
        val requestStart = text.indexOf(">>> APPROVAL REQUEST START")
        val requestEnd = text.indexOf(">>> APPROVAL REQUEST END")
        // PREFIX is 80 characters, so a real transcript marker can't start before 80; this mainly
        // rejects a missing one (-1). Every marker must also appear in strict order.
        if (transcriptStart < 80 || transcriptEnd <= transcriptStart ||
            requestStart <= transcriptEnd || requestEnd <= requestStart
        ) {
            return false
        }
        val block = text.substring(requestStart, requestEnd)
        // Without the label, json is empty, parsing fails and the block is rejected.
        val json = block.substringAfter("Planned action JSON:", "").trim()
        val action = runCatching { hJson.parseToJsonElement(json).getObj() }.getOrNull() ?: return false
        return action["tool"].getStr()?.isNotBlank() == true
    }
}
