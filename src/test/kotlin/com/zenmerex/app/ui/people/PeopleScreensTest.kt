/*
 * Renders the people screens' composables against one StandInServer shared by every test. Each
 * test creates its own accounts through account and drives a screen until client state or
 * on-screen text shows the result. PER_CLASS gives a single instance, so the server, the code
 * counter and the client list persist across tests. It also lets the non-static AfterAll stop
 * every client before closing the server.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.CompositionLocalProvider
import com.zenmerex.desktop.LocalAppWindow
import java.awt.Frame
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import com.zenmerex.desktop.FilePrefStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** The people screens' jobs (58-61) through their own composables, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PeopleScreensTest {
    /**
     * Six registration codes, S-0 to S-5, one for each account the tests create (2 + 1 + 1 + 1 +
     * 1), so every added account needs one more code here.
     */
    private val server = StandInServer(*Array(6) { "S-$it" })
    /**
     * Index of the next code; it carries over between tests because the instance is per class.
     */
    private var codes = 0
    private val clients = mutableListOf<HappierClient>()

    @AfterAll
    fun stop() {
        clients.forEach { it.stop() }
        server.close()
    }

    private fun dir() = Files.createTempDirectory("people-screens").toFile()

    /**
     * Takes the next code and registers with it, then names the client and loads its settings. It
     * also records the client so stop can shut it down.
     */
    private fun account(name: String): HappierClient = runBlocking {
        val (creds, _) = AuthService.createAccount(server.url, "S-${codes++}")
        HappierClient(creds, dir()).also { it.setName(name); it.loadSettings(); clients += it }
    }

    /**
     * Returns the sessionId of the new group, which ChatAvatar and PeopleChat take as their key.
     */
    private fun group(client: HappierClient, title: String, photo: HappierClient.GroupPhoto? = null): String = runBlocking {
        client.createPeopleGroup(title, emptyList(), photo, "$title-1", null, emptyMap(), emptyMap(), emptyList()).sessionId
    }

    private fun prefs() = AppPrefs(FilePrefStore(File(dir(), "prefs.json")))

    @Test
    fun aBlockedFriendsRowLeadsToTheirPageWhichUnblocks() {
        val ann = account("Аня")
        val bob = account("Боря")
        val bobId = bob.creds.identity!!
        // Makes the two mutual friends and opens a chat from Аня's side, then blocks Боря, so his
        // row in Аня's list belongs to a blocked friend.
        runBlocking {
            ann.addFriend(bobId)
            bob.addFriend(ann.creds.identity!!)
            ann.peopleChat(ann.friends().single())
            ann.blockPerson(bobId, "Боря")
        }
        runComposeUiTest {
            setContent { PeopleHome(ann, {}, {}, prefs = prefs(), onOpenBot = {}) }
            // The row leads to Боря's page, whose "Ещё" menu holds "Разблокировать".
            onNodeWithText("Боря").performClick()
            onNodeWithContentDescription("Ещё").performClick()
            onNodeWithText("Разблокировать").performClick()
            // Passes once Боря's identity is gone from the blocked list in Аня's account settings.
            waitUntil(timeoutMillis = 10_000) { bobId !in People.blocked(ann.accountSettings.value) }
        }
    }

    @Test
    fun aGroupsPictureShowsAsItsAvatar() {
        val ann = account("Аня")
        // A 64×64 PNG encoded in memory, used as the group photo.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val sid = group(ann, "Поход", HappierClient.GroupPhoto(png))
        runComposeUiTest {
            setContent { ChatAvatar(ann, ann.sessions.value.getValue(sid), "Поход", sid, 54.dp) }
            // Waits up to 10 s for a node described by the group title to appear.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(androidx.compose.ui.test.hasContentDescription("Поход")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aRoundVideoRunsToTheCameraAndSaysThereIsNone() {
        val ann = account("Аня")
        val sid = group(ann, "Кружки")
        runComposeUiTest {
            // PeopleChat gets a bare Frame through LocalAppWindow.
            setContent { CompositionLocalProvider(LocalAppWindow provides Frame()) { PeopleChat(ann, sid, prefs = prefs(), onOpenSession = {}) } }
            onNodeWithContentDescription("Записать кружок").performClick()
            // With no camera present, the round-video button ends in the text "Камера не найдена".
            waitUntil(timeoutMillis = 10_000) { onAllNodes(androidx.compose.ui.test.hasText("Камера не найдена")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun ownGroupChangesShowInAChatOnScreenAndLeaveItRead() {
        val ann = account("Аня")
        val sid = group(ann, "Дом")
        runBlocking { ann.sendPeopleMessage(sid, "Привет", "h-1", null, emptyList(), null, null) }
        ann.start() // the server tells the chat's new seq on the socket
        runComposeUiTest {
            setContent { CompositionLocalProvider(LocalAppWindow provides Frame()) { PeopleChat(ann, sid, prefs = prefs(), onOpenSession = {}) } }
            // The chat counts as opened once the session records a lastViewedSessionSeq.
            waitUntil(timeoutMillis = 10_000) { ann.sessions.value[sid]?.lastViewedSessionSeq != null }
            // The seq before the rename, which the change must raise.
            val before = ann.sessions.value.getValue(sid).seq
            runBlocking { ann.renameGroup(sid, "Дача") }
            // Passes once the rename has raised seq and the unread counter holds no entry for this
            // chat, so the chat on screen took its own change as read.
            waitUntil(timeoutMillis = 10_000) { ann.sessions.value.getValue(sid).seq > before && ann.unreadCounter.counts.value[sid] == null }
            onNodeWithText("Вы создали группу «Дом»").assertExists()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(androidx.compose.ui.test.hasText("Вы изменили название группы на «Дача»")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun leavingAGroupClosesAChatWithNoBackButton() {
        val ann = account("Аня")
        val sid = group(ann, "Клуб")
        var closed = false
        runComposeUiTest {
            // onLeft flips closed, the only signal this test waits on.
            setContent { CompositionLocalProvider(LocalAppWindow provides Frame()) { PeopleChat(ann, sid, null, prefs = prefs(), onOpenSession = {}, onLeft = { closed = true }) } }
            // Tapping the title opens the group's page, where leaving is offered and then
            // confirmed.
            onNodeWithText("Клуб").performClick()
            onNodeWithText("Выйти из группы").performClick()
            onNodeWithText("Выйти").performClick()
            waitUntil(timeoutMillis = 10_000) { closed }
        }
    }
}
