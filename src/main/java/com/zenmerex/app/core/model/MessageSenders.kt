/*
 * Reads the sender object stored under META in message metadata into a SenderRef and turns it into
 * a display label from live sessions and settings.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.Assistants
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Parses sender metadata stored with a message and builds the sender label.
 */
object MessageSenders {
  const val META = "homeagentFromV1"

  fun parse(meta: JsonElement?): SenderRef? {
    val own = getObj(get(meta, META)) ?: return null
    // A missing or blank sessionId makes the whole sender null.
    val id = getStr(own["sessionId"])?.takeIf(String::isNotBlank) ?: return null
    val assistantKind = getStr(own["kind"]) == "assistant"
    return SenderRef(
      sessionId = id,
      title = getStr(own["title"])?.takeIf(String::isNotBlank),
      assistant = assistantKind,
      name = getStr(own["name"])?.takeIf(String::isNotBlank),
      replyBack = getBool(own["replyBack"]) == true,
      replyId = getStr(own["replyId"])?.takeIf(String::isNotBlank),
    )
  }

  /**
   * A live assistant session uses its configured name; a missing assistant session falls back to
   * the stored name, then the title; anything else gets an agent label from the live title, else
   * the stored one.
   */
  fun label(from: SenderRef, sessions: Map<String, SessionInfo>, settings: JsonObject?): String {
    val live = sessions[from.sessionId]
    if (live != null && Assistants.isAssistant(live)) {
      return Assistants.nameOf(settings, live).ifBlank { from.name ?: "Ассистент" }
    }
    // Session is gone: fall back to the name stored with the message.
    if (from.assistant && live == null) return from.name ?: from.title ?: "Ассистент"
    val title = live?.title?.takeIf { it.isNotBlank() } ?: from.title
    return if (title != null) "Агент «$title»" else "Агент"
  }
}
