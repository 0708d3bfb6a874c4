package com.zenmerex.app.core.people

import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@StabilityInferred(parameters = 1)
object People {

  /** The people around the user, split into incoming requests, friends and outgoing requests. */
  data class Circle(
    val incoming: List<Person>,
    val friends: List<Person>,
    val outgoing: List<Person>,
  ) {
    fun isEmpty(): Boolean = incoming.isEmpty() && friends.isEmpty() && outgoing.isEmpty()
  }

  /** A chat member descriptor. */
  data class Member(
    val id: String,
    val username: String,
    val name: String,
    val card: PeopleKeys.Card? = null,
    /** "assistant" marks an assistant member. */
    val role: String? = null,
    val ownerName: String? = null,
    val lead: Boolean = false,
    val link: Link? = null,
    val linkState: PeopleKeys.LinkState = PeopleKeys.LinkState.None,
    val admin: Boolean = false,
  ) {
    val key: String? get() = card?.key
    /**
     * This is an exact, case-sensitive match, so any other role value counts as not an assistant.
     */
    val assistant: Boolean get() = role == "assistant"
  }

  /** A link descriptor: owner, signature and an optional claim. */
  data class Link(
    val owner: String,
    val sig: String,
    val claim: String? = null,
  )

  /** Builds a chat Member from a profile; the card is kept only when it is valid. */
  fun member(p: Profile, card: PeopleKeys.Card? = null): Member = Member(
    id = p.id,
    username = p.username ?: "",
    name = p.name,
    card = card?.takeIf { it.valid },
  )

  // -------------- chat metadata --------------

  /** Builds the metadata of a chat between [me] and [peer]; the chat id is added only
   *  when both members have a key. */
  fun chatMetadata(me: Member, peer: Member, now: Long = System.currentTimeMillis()): JsonObject {
    val v1 = mutableMapOf<String, JsonElement>()
    v1["v"] = JsonPrimitive(1)
    // The "chat" field is written only when both members have a card key; if either lacks one, the
    // metadata simply has no chat id.
    me.key?.let { a -> peer.key?.let { b -> PeopleKeys.pairChatId(a, b) } }
      ?.let { v1["chat"] = JsonPrimitive(it) }
    // Members are written in the order me, then peer.
    v1["members"] = JsonArray(listOf(me, peer).map(::memberJson))
    return jsonOf(
      "flavor" to "people",
      "homeagentPeopleV1" to JsonObject(v1),
      "summary" to jsonOf("text" to peer.name, "updatedAt" to now),
    )
  }

  fun memberJson(m: Member): JsonObject {
    val o = mutableMapOf<String, JsonElement>()
    o["id"] = JsonPrimitive(m.id)
    o["username"] = JsonPrimitive(m.username)
    o["name"] = JsonPrimitive(m.name)
    // The card's key, ck and cks are written whenever a card is set; member() filters invalid
    // cards, but this function does not check validity.
    m.card?.let {
      o["key"] = JsonPrimitive(it.key)
      o["ck"] = JsonPrimitive(it.contentKey)
      o["cks"] = JsonPrimitive(it.contentKeySig)
    }
    m.role?.let { o["role"] = JsonPrimitive(it) }
    m.ownerName?.let { o["ownerName"] = JsonPrimitive(it) }
    // False flags are left out rather than written as false, so a missing "lead" or "admin" means
    // false.
    if (m.lead) o["lead"] = JsonPrimitive(true)
    if (m.admin) o["admin"] = JsonPrimitive(true)
    m.link?.let { l ->
      val lo = mutableMapOf<String, JsonElement>()
      lo["owner"] = JsonPrimitive(l.owner)
      lo["sig"] = JsonPrimitive(l.sig)
      l.claim?.let { lo["claim"] = JsonPrimitive(it) }
      o["link"] = JsonObject(lo)
    }
    return JsonObject(o)
  }

}
