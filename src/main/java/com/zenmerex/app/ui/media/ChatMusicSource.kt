/*
 * Exposes the music attachments shared in one chat of the client's account to the player.
 * installChatMusicSources registers a factory that builds a ChatMusicSource only for chats whose
 * account matches the client's credentials. The changes flow turns transcript, index, session,
 * profile, settings, people and message-change updates into Unit ticks. It opens the chat session
 * when collection starts and closes it when collection ends. snapshot rebuilds the play list under
 * a mutex, taking a people-chat or agent path by session type, and loadAll pulls older content
 * through an index scan or a history search.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageAddress
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.SharedMediaHistory
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.player.MusicSource
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.files.playItemOf
import com.zenmerex.app.ui.files.mediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Registers a music source factory that gives a [ChatMusicSource] for chats of [client]'s account. */
fun installChatMusicSources(client: HappierClient) {
  // The account is derived once at install, and every factory call compares against it; chats of
  // any other account get null from this factory.
  val account = AccountRef.fromCredentials(client.creds)
  NowPlaying.installMusicSources { chat ->
    if (chat.account == account) ChatMusicSource(client, chat) else null
  }
}

/**
 * Music shared in a single chat, for the player.
 */
class ChatMusicSource(
    private val client: HappierClient,
    override val chat: ChatRef,
) : MusicSource {
    init {
        // Fails with IllegalArgumentException when the chat belongs to another account, the same
        // rule the installer applies before constructing.
        require(chat.account == AccountRef.fromCredentials(client.creds))
    }

    private val transcript = client.transcript(chat.id)
    /**
     * The first lambda gives this chat's deleted-up-to mark from account settings, or 0 when none
     * is recorded; the second refuses to load older messages once the chat is inaccessible.
     */
    private val history = SharedMediaHistory(
        transcript,
        { People.deleted(client.accountSettings.value)[chat.id]?.upTo ?: 0L },
        { check(accessible()) { "Чат недоступен" }; client.loadOlder(chat.id) },
    )
    /** Media index of the chat. */
    private val index = client.mediaIndex(chat.id)

    /**
     * Each input is reduced to Unit, so the flow only signals that something changed; per-chat
     * inputs pass distinctUntilChanged so updates for other chats do not tick, and conflate lets a
     * slow collector skip intermediate ticks. Preview clients never open or close the session.
     */
    override val changes: Flow<Unit> = merge(
        transcript.map {},
        index.state.map { it.rows }.distinctUntilChanged().map {},
        client.sessions.map { it[chat.id] }.distinctUntilChanged().map {},
        client.me.map {},
        client.accountSettings.map {},
        client.peopleCards.map {},
        client.myPeopleCard.map {},
        client.messageChanges.versions.map { it[chat.id] }.distinctUntilChanged().map {},
    )
        .conflate()
        .onStart { if (!client.isPreview) client.openSession(chat.id, true) }
        .onCompletion { if (!client.isPreview) client.closeSession(chat.id, true) }

    /**
     * A chat with no session is inaccessible; a people chat also needs a signed-in user and must
     * appear among the visible chats under the current settings, while any other session kind is
     * accessible as soon as it exists.
     */
    private fun accessible(): Boolean {
        val session = client.sessions.value[chat.id] ?: return false
        return if (People.isChat(session)) {
            client.me.value != null && People.visibleChats(client.sessions.value.values, client.accountSettings.value).any { it.id == chat.id }
        } else true
    }

    /**
     * Lets only one build at a time read and write previous.
     */
    private val build = Mutex()
    private var previous: ChatSharedMedia? = null

    /**
     * The transcript is checked first, and the media index is consulted only for people chats; a
     * null id gives null.
     */
    private fun rowOf(id: String?, people: Boolean): RawMessage? =
        id?.let { transcript.value.rows[it] ?: if (people) index.state.value.rows[it] else null }

    private fun hasLocal(localId: String?, people: Boolean) =
        transcript.value.rows.values.any { it.localId == localId } ||
            (people && index.state.value.rows.values.any { it.localId == localId })

    /**
     * For example, an address with relayId set, no row for it and localId null counts as gone even
     * when the change tracker does not flag it.
     */
    private fun isGone(a: MessageAddress, people: Boolean) = !accessible() ||
        client.messageChanges.isGone(chat.id, a.relayId, a.localId) ||
            (a.relayId != null && rowOf(a.relayId, people) == null && (a.localId == null || !hasLocal(a.localId, people)))

    /**
     * A missing row counts as not bad; only a row whose key trust evaluates to Bad returns true.
     */
    private fun isBad(a: MessageAddress, people: Boolean) =
        rowOf(a.relayId, people)?.let { row ->
            val session = client.sessions.value[chat.id]
            val directory = client.peopleDirectory(session)
            PeopleKeys.trust(row, directory, PeopleKeys.chatIdOf(session?.metadata, directory)) == PeopleKeys.Trust.Bad
        } == true

    override suspend fun snapshot(): List<PlayItem> = withContext(Dispatchers.Default) {
        build.withLock {
        // When the chat is inaccessible, the remembered summary is dropped so the next build does
        // not reuse it.
        if (!accessible()) { previous = null; return@withLock emptyList() }
        val session = client.sessions.value[chat.id] ?: return@withContext emptyList()
        val people = People.isChat(session)
        // In Map plus the right-hand side wins, so a transcript row replaces an index row with the
        // same key.
        val stored = (if (people) index.state.value.rows + transcript.value.rows else transcript.value.rows).values.toList()
        val version = client.messageChanges.versions.value[chat.id] ?: 0L
        val gone: (MessageAddress) -> Boolean = { isGone(it, people) }
        // Captured so the summary builders' callbacks can throw CancellationException through
        // ensureActive if this snapshot is cancelled mid-build.
        val active = currentCoroutineContext()
        val contents: SessionMessageContents
        val summary: ChatSharedMedia
        if (People.isChat(session)) {
            val directory = client.peopleDirectory(session)
            val chatId = PeopleKeys.chatIdOf(session.metadata, directory)
            val messages = People.shownMessages(People.messages(stored, client.me.value?.id, directory, chatId), chat.id, client.accountSettings.value)
            contents = SessionMessageContents.people(chat, messages, { it.fromName ?: "" }, version, gone) { isBad(it, people) }
            summary = ChatSharedMedia.people(contents, messages, previous) { active.ensureActive() }
        } else {
            // The agent path normalizes raw rows and resolves files against the session path and
            // the machine's home directory when the machine is known.
            val rows = ChatNormalizer.normalize(stored)
            val machine = session.machineId
            contents = SessionMessageContents.agent(
                chat, MessageFileContext(machine, session.path, machine?.let { client.machines.value[it]?.homeDir }),
                rows, stored, mutationVersion = version,
                isGone = gone,
            )
            summary = ChatSharedMedia.agentMusic(contents, rows) { active.ensureActive() }
        }
        previous = summary
        // Entries without an attachment, or whose target the media repository cannot resolve, are
        // dropped; the others become Music items stamped with the entry time.
        summary.music.mapNotNull { entry ->
            currentCoroutineContext().ensureActive()
            entry.attachment?.let { client.mediaRepository.target(contents, it.handle) }
                ?.let { playItemOf(it, null, entry.at, PlayKind.Music) }
        }
    }
    }

    override suspend fun loadAll() {
        // Accessibility is checked both before and after loading, so a chat that becomes
        // inaccessible mid-load still fails.
        check(accessible()) { "Чат недоступен" }
        if (client.sessions.value[chat.id]?.let { People.isChat(it) } == true) {
            index.scan()
            // An error recorded in the index state after the scan is rethrown as
            // IllegalStateException.
            index.state.value.error?.let { error(it.toString()) }
        } else history.searchHistory()
        check(accessible()) { "Чат недоступен" }
    }
}
