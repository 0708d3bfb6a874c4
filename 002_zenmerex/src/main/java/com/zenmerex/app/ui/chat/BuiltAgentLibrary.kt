package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.ChatMediaIndex
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.SafeLinks
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Builds the agent chat's [SessionMessageContents] together with its [ChatSharedMedia] and,
 * per item key, the [AgentLibrary.Place] of the bubble that carries it.
 */
suspend fun buildAgentLibrary(
    rows: Collection<RawMessage>,
    items: List<ChatItem>,
    old: Map<String, RawMessage>,
    chat: ChatRef,
    context: MessageFileContext,
    agentName: String,
    version: Long,
    authorOf: (ChatItem.User) -> String,
    client: HappierClient,
): Triple<SessionMessageContents, ChatSharedMedia, Map<String, AgentLibrary.Place>> {
    // The context is captured here because the progress callback given to ChatSharedMedia.agent is
    // a plain lambda, and CoroutineContext.ensureActive() needs no suspension.
    val scopeContext = currentCoroutineContext()
    // Only conversation items that carry media or links take part. Old rows already among the
    // loaded rows are skipped, and old items whose key is already shown are dropped.
    val shownRows = rows.associateBy(RawMessage::id)
    // An item with no loaded row still passes, since talk() treats a missing row as conversation.
    val visible = items.filter { it.carries && it.talk(shownRows) }
    val shown = visible.mapTo(HashSet(), ChatItem::key)
    // Old rows with an id among the loaded rows are left out before normalizing, so the same
    // message is not built twice.
    val earlier = ChatNormalizer.normalize(old.values
        .filterNot { shownRows.containsKey(it.id) }).filter { it.carries && it.key !in shown }
    scopeContext.ensureActive()
    // Earlier items come first. No key appears in both lists, because earlier drops every key in
    // shown.
    val timeline = earlier + visible
    val contents = SessionMessageContents.agent(
        chat, context, timeline, old.values + rows, null, agentName,
        { item -> authorOf(item) to (item.from == null) }, null, version, false,
    ) { address ->
        client.messageChanges.isGone(chat.id, address.relayId, address.localId)
    }
    val library = ChatSharedMedia.agent(contents, timeline) {
        scopeContext.ensureActive()
    }
    // Per key, which bubble carries it, its seq and its author.
    val places = timeline.associate { item ->
        val place = when (item) {
            is ChatItem.User -> AgentLibrary.Place(item.key, item.seq ?: 0, authorOf(item))
            is ChatItem.AgentText -> AgentLibrary.Place(item.rowId ?: item.key, item.seq ?: 0, agentName)
            else -> AgentLibrary.Place(item.key, 0, agentName)
        }
        // If a key repeats, associate keeps the last item's place.
        item.key to place
    }
    return Triple(contents, library, places)
}

/** Whether the item carries attachments, media or web links. */
private val ChatItem.carries: Boolean
    get() = when (this) {
        is ChatItem.User -> state == null &&
            (attachments.isNotEmpty() || SafeLinks.webLinks(text).isNotEmpty())
        is ChatItem.AgentText -> media.isNotEmpty() || SafeLinks.webLinks(text).isNotEmpty()
        else -> false
    }

/** Conversation rows only; an item without a loaded row counts as conversation. */
private fun ChatItem.talk(shownRows: Map<String, RawMessage>): Boolean =
    when (this) {
        is ChatItem.User -> shownRows[key]?.let(ChatMediaIndex::conversation) ?: true
        is ChatItem.AgentText -> shownRows[rowId ?: key]?.let(ChatMediaIndex::conversation) ?: true
        else -> false
    }
