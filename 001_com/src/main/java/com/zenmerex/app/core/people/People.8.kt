package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.settings.AccountPins
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object People {
  /** Account pins; every consumer treats an absent pin as "no advisory". */
  val pins: AccountPins = AccountPins()

  /** What a read record is signed with. */
  class Signing(val chat: String, val localId: String, val signer: PeopleKeys.Signer)

  fun readRecord(by: String, upToSeq: Long, id: String, upToLocalId: String? = null, signing: Signing? = null): JsonObject =
    jsonOf(
      "role" to "agent", "content" to jsonOf(
        "id" to id, "type" to "event", "data" to JsonObject(buildMap<String, JsonElement> {
          put("type", JsonPrimitive("zenmerex-people-read"))
          put("v", JsonPrimitive(1))
          put("by", JsonPrimitive(by))
          put("upToSeq", JsonPrimitive(upToSeq))
          upToLocalId?.let { put("upToLocalId", JsonPrimitive(it)) }
          // Only a local-id cursor is signed; a failed signature leaves the
          // record unsigned.
          if (signing != null && upToLocalId != null) {
            val sig = runCatching {
              signing.signer.sign(PeopleKeys.readText(signing.chat, signing.localId, signing.signer.key, upToLocalId))
            }.getOrNull()
            // byKey, chat and sig are written together or not at all.
            if (sig != null) {
              put("byKey", JsonPrimitive(signing.signer.key))
              put("chat", JsonPrimitive(signing.chat))
              put("sig", JsonPrimitive(sig))
            }
          }
        })))


  fun isReadEvent(body: JsonElement?): Boolean =
    getStr(get(get(body, "content"), "type")) == "event"
      && getStr(get(get(get(body, "content"), "data"), "type")) == "zenmerex-people-read"

  /**
   * The upToLocalId row's local seq wins when that row is in the loaded window, otherwise the
   * claimed upToSeq is used, and 0 when neither resolves. Example: upToLocalId names a row at seq
   * 42 and upToSeq is 40, so this gives 42.
   */
  private fun readSeq(r: RawMessage, seqOf: Map<String, Long>): Long {
    val d = get(get(r.body, "content"), "data")
    // Prefer the local seq of the upToLocalId row; else the claimed upToSeq.
    return getStr(get(d, "upToLocalId"))?.let { seqOf[it] }
      ?: getLong(get(d, "upToSeq"))
      ?: 0L
  }

  /**
   * Rows without a localId are left out; if two rows share a localId, toMap keeps the later row's
   * seq.
   */
  private fun seqByLocalId(rows: Collection<RawMessage>): Map<String, Long> =
    rows.mapNotNull { r -> r.localId?.let { it to r.seq } }.toMap()

  /**
   * Sent time of [by]'s EARLIEST read in [rows] that covers [seq], or null when
   * no receipt in [rows] covers it.
   */
  fun readAt(
    rows: Collection<RawMessage>, by: String, seq: Long,
    accept: (RawMessage) -> Boolean = { true },
  ): Long? {
    val seqOf = seqByLocalId(rows)
    // The minimum createdAt is taken, so a later receipt that also covers seq never moves the time
    // forward.
    return rows.filter { r ->
      isReadEvent(r.body)
        && getStr(get(get(get(r.body, "content"), "data"), "by")) == by
        && accept(r)
        && readSeq(r, seqOf) >= seq
    }.minOfOrNull { it.createdAt }
  }

  /** Highest upTo seq among a member's read receipts in a loaded window. */
  fun readUpTo(rows: Collection<RawMessage>, by: String, accept: (RawMessage) -> Boolean = { true }): Long {
    val seqOf = seqByLocalId(rows)
    return rows.filter { r ->
      isReadEvent(r.body)
        && getStr(get(get(get(r.body, "content"), "data"), "by")) == by
        && accept(r)
    }.maxOfOrNull { readSeq(it, seqOf) } ?: 0L
  }

  /** Position up to which WE have read. Sending a message implies reading
   *  everything before it, so our own messages count as well as our read
   *  receipts. */
  fun myReadSeq(rows: Collection<RawMessage>, me: String): Long {
    val fromOthers = readUpTo(rows, me)
    val fromMyOwn = messages(rows, me)
      .filter { it.mine }
      .maxOfOrNull { it.seq } ?: 0L
    // Whichever is further along wins; each side counts as 0 when it has nothing.
    return maxOf(fromOthers, fromMyOwn)
  }

  /** Position up to which anyone ELSE has read; 0 when no one has. */
  fun readByOthers(
    rows: Collection<RawMessage>, myId: String?,
    accept: (RawMessage) -> Boolean = { true },
  ): Long {
    val seqOf = seqByLocalId(rows)
    return rows.filter { r ->
      isReadEvent(r.body)
        && getStr(get(get(get(r.body, "content"), "data"), "by")) != myId
        && accept(r)
    }.maxOfOrNull { readSeq(it, seqOf) } ?: 0L
  }

  /**
   * Blocked member ids mapped to their stored display names.
   */
  fun blockedNames(settings: JsonObject?): Map<String, String> {
    val names = get(settings, "homeagentBlockedV1") as? JsonObject ?: emptyMap<String, JsonElement>()
    // A value that getStr yields null for becomes an empty name; the id still counts as blocked.
    return names.mapValues { getStr(it.value).orEmpty() }
  }

  fun blocked(settings: JsonObject?): Set<String> = blockedNames(settings).keys


  /** Blocked signing keys; these match a member by key whatever name it uses. */
  fun blockedKeys(settings: JsonObject?): Set<String> =
    (get(settings, "homeagentBlockedKeysV1") as? JsonObject)?.keys ?: emptySet()

  /**
   * The key check applies only to members that carry a key.
   */
  fun isBlocked(m: Member, settings: JsonObject?): Boolean =
    m.id in blocked(settings) || m.key != null && m.key in blockedKeys(settings)

  /** Chats that are neither hidden nor shared with a blocked member. */
  fun visibleChats(sessions: Collection<SessionInfo>, settings: JsonObject?): List<SessionInfo> {
    val deleted = deleted(settings)
    return chats(sessions).filter { s ->
      deleted[s.id]?.hidden != true && members(s.metadata).none { isBlocked(it, settings) }
    }
  }
}
