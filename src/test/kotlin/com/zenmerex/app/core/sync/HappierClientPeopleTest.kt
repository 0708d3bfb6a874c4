/*
 * Drives pairs of HappierClient accounts through the people features against one shared
 * StandInServer: friendship, people chats, files, retries through PeopleOutbox, unread counts,
 * reactions, edits and deletes, shared media, blocking, groups, invites and an account's own
 * assistant bot. Each test makes fresh accounts with account(), which spends the next invite code
 * and registers the client for shutdown. friends() and chatWith() then give each side its own id
 * for the same conversation. What was sent is always read back on the receiving side through
 * fetchLatestRows and People.messages, so every check goes through the server.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.app.ui.people.buildSharedMedia
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HappierClientPeopleTest {
    /**
     * Invite codes P-0 to P-21, and the tests here spend exactly 22: two in each of eight tests,
     * three in the group test and one in each of the last three, so a new test that makes accounts
     * needs a larger array.
     */
    private val server = StandInServer(*Array(22) { "P-$it" })
    /**
     * Index of the next unused code; it only grows, so no code is offered twice within the run.
     */
    private var codes = 0
    /**
     * Every client made here, stopped together in stop() before the server closes.
     */
    private val clients = mutableListOf<HappierClient>()

    @AfterAll
    fun stop() {
        clients.forEach { it.stop() }
        server.close()
    }

    /**
     * Spends the next invite code, opens a client on a fresh temporary cache folder, sets its
     * display name and records it for stop(); the recovery secret from createAccount is dropped.
     */
    private suspend fun account(name: String): HappierClient {
        val (creds, _) = AuthService.createAccount(server.url, "P-${codes++}")
        return HappierClient(creds, Files.createTempDirectory("people").toFile()).also { it.setName(name); clients += it }
    }

    /**
     * Throws NullPointerException when the credentials carry no identity.
     */
    private val HappierClient.id get() = creds.identity!!

    /**
     * Makes two accounts friends in both directions: after a's request, b lists a as Pending, and
     * only b's own request turns the relation into Friend; returns a's record of b, which
     * peopleChat takes.
     */
    private suspend fun friends(a: HappierClient, b: HappierClient): People.Person {
        a.addFriend(b.id)
        assertEquals(People.Relation.Pending, b.friends().single { it.id == a.id }.relation)
        b.addFriend(a.id)
        return a.friends().single { it.id == b.id }.also { assertEquals(People.Relation.Friend, it.relation) }
    }

    /** The copy of the people chat with [peer] that [client] lists after a reload. */
    private suspend fun chatWith(client: HappierClient, peer: HappierClient): String {
        client.refreshAll()
        // The !! fails the test when, after the reload, no people chat with peer is listed.
        return People.chatWith(client.sessions.value.values, peer.id)!!.id
    }

    @Test
    fun friendsExchangeAMessageAndAFile() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        val sid = ann.peopleChat(friends(ann, bob))
        ann.sendPeopleMessage(sid, "Привет!", "m-1", null, emptyList(), null, null)

        // 2.5 MB of random bytes, compared byte for byte after the download, so any change to the
        // content on the way fails the test.
        val plain = Random.nextBytes(2_500_000)
        val file = Files.createTempFile("plan", ".bin").toFile().apply { writeBytes(plain) }
        // The first two fields are left empty; the message carries the Ref that placed returns,
        // not this draft.
        val draft = PeopleFiles.Ref("", "", "plan.bin", "application/octet-stream", plain.size.toLong(), PeopleFiles.Kind.File)
        val ref = ann.putPeopleFile(sid, file, "m-2", "$sid/m-2/plan", "plan").placed(draft)
        ann.sendPeopleMessage(sid, "", "m-2", null, listOf(ref), null, null)

        val bobs = chatWith(bob, ann)
        val seen = People.messages(bob.fetchLatestRows(bobs, 10), bob.id)
        // The file message is sent with empty text, so the receiver sees the placeholder text
        // built from its refs, and both messages come from ann.
        assertEquals(listOf("Привет!" to ann.id, PeopleFiles.placeholderText(listOf(ref)) to ann.id), seen.map { it.text to it.fromId })
        val out = Files.createTempFile("got", ".bin").toFile()
        // Bob downloads through his own chat id, not ann's.
        bob.peopleFileTo(bobs, seen.last().files.single(), out)
        assertContentEquals(plain, out.readBytes())
    }

    @Test
    fun aMessageThatFailedForNowGoesOutWhenItsPauseIsOver() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        val sid = ann.peopleChat(friends(ann, bob))
        // Counts post attempts across the retry.
        val tries = AtomicInteger()
        // The outbox gets its own scope; SupervisorJob keeps a failed child from cancelling the
        // rest, and the finally cancels the scope so no outbox work outlives the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Only post is wired; every other hook raises, so the test also fails if the outbox
        // touches files for a text-only message. backoffMs of 100 keeps the pause before the retry
        // short.
        val outbox = PeopleOutbox(scope, PeopleOutbox.Io(
            seal = { _, _, _, _ -> error("no files") },
            upload = { _, _, _ -> error("no files") },
            reseal = { _, _, _, _, _ -> error("no files") },
            bring = { _, _, _, _, _ -> error("no files") },
            // The first try finds no route; the retry reaches the server.
            post = { forSession, text, localId, replyTo, files, forwardedFrom, extra ->
                if (tries.incrementAndGet() == 1) throw IOException("no route")
                ann.sendPeopleMessage(forSession, text, checkNotNull(localId), replyTo, files, forwardedFrom, extra)
            },
        ), backoffMs = { 100 })
        try {
            outbox.send(PeopleOutbox.Outgoing(sid, "r-1", "Дошло?"))
            // Waits up to 10 s for the outbox queue to empty, then checks that exactly one copy
            // reached bob.
            withTimeout(10_000) { outbox.queue.first { it.isEmpty() } }
            assertEquals(listOf("Дошло?"), People.messages(bob.fetchLatestRows(chatWith(bob, ann), 10), bob.id).map { it.text })
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun aFriendsFirstMessageInAChatNeverOpenedCountsAsUnread() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        ann.sendPeopleMessage(ann.peopleChat(friends(ann, bob)), "Привет!", "u-1", null, emptyList(), null, null)
        val bobs = chatWith(bob, ann)
        // Waits until bob's counts include his copy of the chat, then expects 1 for the single
        // message, although bob never opened that chat.
        assertEquals(1, withTimeout(10_000) { bob.unreadCounter.counts.first { bobs in it } }[bobs])
    }

    @Test
    fun aFriendsReactionFromTheMessageMenuShowsUnderTheAuthorsMessage() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        val sid = ann.peopleChat(friends(ann, bob))
        ann.sendPeopleMessage(sid, "Привет!", "r-1", null, emptyList(), null, null)
        val bobs = chatWith(bob, ann)
        // Bob reacts to the only message in his own copy of the chat.
        bob.people.react(bobs, People.messages(bob.fetchLatestRows(bobs, 10), bob.id).single(), "❤️")
        val rows = ann.fetchLatestRows(sid, 10)
        // The predicate keeps rows that People.messages reads as messages; the reactions come back
        // keyed by message id on ann's side.
        val shown = Reactions.collect(rows, ann.id, { People.messages(listOf(it), null).isNotEmpty() })
        // orEmpty turns a missing entry into an empty list, so the assertion shows the difference
        // instead of failing on null.
        assertEquals(listOf("❤️" to bob.id), shown[People.messages(rows, ann.id).single().id].orEmpty().map { it.emoji to it.by })
    }

    @Test
    fun anOwnMessageIsEditedAndThenDeletedForEveryone() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        val sid = ann.peopleChat(friends(ann, bob))
        ann.sendPeopleMessage(sid, "Встречаемся в 5", "e-1", null, emptyList(), null, null)
        val sent = People.messages(ann.fetchLatestRows(sid, 10), ann.id).single()
        // The edit reports ok, and bob then sees the new text with editedAt set.
        assertTrue(ann.editPeopleMessage(sid, sent, "Встречаемся в 6").ok)
        val bobs = chatWith(bob, ann)
        val seen = People.messages(bob.fetchLatestRows(bobs, 10), bob.id).single()
        assertEquals("Встречаемся в 6", seen.text)
        assertTrue(seen.editedAt != null)
        // One reference, built from ann's sent message, is used by both delete attempts below.
        val ref = HappierClient.MessageRef(sent.id, sent.localId, sent.seq)
        // Bob is not the author, so his delete for everyone is refused with not-yours; ann's
        // succeeds, and bob's copy then lists no messages.
        assertEquals("not-yours", bob.deleteMessages(bobs, listOf(ref), forEveryone = true).error)
        assertNull(ann.deleteMessages(sid, listOf(ref), forEveryone = true).error)
        assertEquals(emptyList(), People.messages(bob.fetchLatestRows(bobs, 10), bob.id))
    }

    @Test
    fun aPictureAndAFileFromTheComposerShowOnTheFriendsSharedMedia() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        val sid = ann.peopleChat(friends(ann, bob))
        val dir = Files.createTempDirectory("drafts").toFile()
        // A 40 by 30 RGB PNG with all pixels black, written to disk.
        val photo = File(dir, "sea.png").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this) }
        val plan = File(dir, "plan.txt").apply { writeText("план похода") }
        val drafts = listOf(
            AttachmentDraft("d1", photo, photo.name, "image/png", photo.length()),
            AttachmentDraft("d2", plan, plan.name, "text/plain", plan.length(), asFile = true),
        )
        // Sent through the outbox; the poll below does not assume the message has arrived when
        // send returns.
        PeopleOutbox.of(ann).send(PeopleOutbox.Outgoing(sid, "f-1", "Смотри", drafts = drafts))
        val bobs = chatWith(bob, ann)
        val seen = withTimeout(20_000) {
            var m = emptyList<People.Message>()
            // Polls every 100 ms until bob's copy lists a message, giving up after 20 s.
            while (m.isEmpty()) m = People.messages(bob.fetchLatestRows(bobs, 10), bob.id).also { if (it.isEmpty()) delay(100) }
            m
        }
        // The last argument is a function that here always returns an empty string.
        val contents = SessionMessageContents.people(ChatRef(AccountRef.fromCredentials(bob.creds), ChatKind.People, bobs), seen, { "" })
        val shared = buildSharedMedia(contents, seen, ChatSharedMedia(contents.chat, emptyList()))
        // The picture lands on the Media tab and the asFile text on the Files tab, in draft order.
        assertEquals(listOf(SharedMediaTab.Media to "sea.png", SharedMediaTab.Files to "plan.txt"), shared.entries.map { it.tab to it.name })
    }

    @Test
    fun aBlockedPersonsMessageIsRefused() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        ann.peopleChat(friends(ann, bob))
        val bobs = chatWith(bob, ann)
        // Sent before the block, this message goes through.
        bob.sendPeopleMessage(bobs, "до блокировки", "b-1", null, emptyList(), null, null)
        ann.blockPerson(bob.id, "Боря")
        // After ann blocks bob, his next send fails with an HttpException whose code is blocked,
        // and ann's account settings list him as blocked.
        val refused = runCatching { bob.sendPeopleMessage(bobs, "после", "b-2", null, emptyList(), null, null) }.exceptionOrNull()
        assertEquals("blocked", assertIs<HttpException>(refused).errorCode)
        assertEquals(setOf(bob.id), People.blocked(ann.accountSettings.value))
    }

    @Test
    fun aChatOpensAsSoonAsAFriendRequestIsSent() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        // addFriend's result goes straight to peopleChat: a pending request is enough to open a
        // chat, and bob can already read it.
        val sid = ann.peopleChat(ann.addFriend(bob.id))
        ann.sendPeopleMessage(sid, "Это Аня", "q-1", null, emptyList(), null, null)
        assertEquals(listOf("Это Аня"), People.messages(bob.fetchLatestRows(chatWith(bob, ann), 10), bob.id).map { it.text })
    }

    @Test
    fun aGroupIsMadeWithFriendsOnly() = runBlocking {
        val ann = account("Аня")
        val bob = account("Боря")
        val eve = account("Ева")
        val friend = friends(ann, bob)
        // Eve never answers, so this stays a pending request.
        val stranger = ann.addFriend(eve.id)
        val made = ann.createPeopleGroup("Поход", listOf(friend, stranger), null, "hike-1", null, emptyMap(), emptyMap(), emptyList())
        // Only the pending person is left out; left is keyed by person id.
        assertEquals(setOf(eve.id), made.left.keys)

        bob.refreshAll()
        val group = bob.sessions.value.values.single { People.isGroup(it) }
        assertEquals("Поход", group.title)
        // Members are listed with ann first, then bob.
        assertEquals(listOf(ann.id, bob.id), People.members(group.metadata).map { it.id })
        eve.refreshAll()
        // The person who was left out gets no group.
        assertNull(eve.sessions.value.values.firstOrNull { People.isGroup(it) })
    }

    @Test
    fun aNewGroupKeepsTheTeamProfilePickedForItsAssistant() = runBlocking {
        val ann = account("Аня")
        val picked = TeamProfiles.Profile(answers = TeamProfiles.Answers.Double, burst = 5)
        // No people are invited; the profile given under the key bob must be what
        // TeamProfiles.effective returns for that key in the new session.
        val made = ann.createPeopleGroup("Команда", emptyList(), null, "team-1", "assistants", emptyMap(), mapOf("bob" to picked), emptyList())
        assertEquals(picked, TeamProfiles.effective(ann.accountSettings.value, "bob", made.sessionId))
    }

    @Test
    fun anInviteCodeMadeByAnAccountLetsSomeoneSignUp() = runBlocking {
        val ann = account("Аня")
        // The note is kept with the invite, and its status reads used once someone signs up with
        // the code.
        val (code, _) = ann.createInvite("Кате")
        AuthService.createAccount(server.url, code)
        assertEquals(listOf("Кате" to "used"), ann.invites()!!.map { it.note to it.status })
    }

    @Test
    fun anAssistantJoinsAsTheAccountsOwnBot() = runBlocking {
        // Made directly, not through account(), because the secret is needed to start the machine;
        // it still spends the next code.
        val (creds, secret) = AuthService.createAccount(server.url, "P-${codes++}")
        val folder = Files.createTempDirectory("machine").toFile()
        // use stops the machine process when the block ends, even on failure.
        StandInMachine(server.url, SecretKeyFormat.format(secret), folder).use { machine ->
            val ann = HappierClient(creds, Files.createTempDirectory("people").toFile()).also { clients += it }
            ann.start()
            // Waits up to 20 s until the machine is listed as active before spawning a chat on it.
            withTimeout(20_000) { ann.machines.first { it[machine.id]?.active == true } }
            val sid = ann.spawnSession(HappierClient.SpawnRequest(machine.id, File(folder, "ZenmeRex/assistants/luna").path, "claude", null, null, "default", null))
            val luna = Assistants.Assistant(ann.sessions.value.getValue(sid), "luna", name = "Луна")
            // Collects each assistant name paired with its bot id from the callback.
            val bound = mutableListOf<Pair<String, String>>()
            val (bots, failed) = ann.connectMyAssistants(listOf(luna)) { a, bot -> bound += a.name to bot.id }
            val bot = bots.single()
            assertEquals(emptyMap(), failed)
            assertEquals(listOf("Луна" to bot.id), bound)
            assertEquals("Луна" to People.Relation.Friend, bot.name to bot.relation)
            assertEquals(bot.id, OwnAssistants.botOf(ann.accountSettings.value, luna))
            // The claim stored in ann's settings for the bot must verify against the bot's card
            // and ann's own people key.
            assertTrue(PeopleKeys.claimHolds(People.myAssistantClaim(ann.accountSettings.value, bot.id), bot.card, ann.myPeopleCard.value!!.key))
            // Once it is a friend, the bot is found again without its computer.
            assertEquals(bots to emptyMap(), ann.connectMyAssistants(listOf(luna)))
        }
    }
}
