/*
 * Checks that one account's profile changes reach a friend through the StandInServer, with each
 * test using its own server and two account codes. Both people add each other before anything is
 * read, because friends() is how one side sees the other's profile. The first test reads over HTTP
 * after each write. The second starts bob's socket and waits on his names flow for changes pushed
 * live.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ProfilesTest {
    @Test
    fun aFriendSeesTheNameUsernameAndPhotoSetOnAProfile() = runBlocking {
        // The two clients are made from the two codes in order, each with its own temporary
        // folder.
        StandInServer("R-0", "R-1").use { server ->
            val (ann, bob) = listOf("R-0", "R-1").map { HappierClient(AuthService.createAccount(server.url, it).first, Files.createTempDirectory("profile").toFile()) }
            try {
                ann.addFriend(bob.creds.identity!!)
                bob.addFriend(ann.creds.identity!!)
                ann.setName("Аня")
                // The username is stored in lowercase and without the leading @, as the check
                // against "anya_1" shows.
                ann.setUsername("@Anya_1")
                ann.setAvatar(byteArrayOf(1, 2, 3))
                val seen = bob.friends().single { it.id == ann.creds.identity }
                assertEquals("Аня" to "anya_1", seen.firstName to seen.username)
                // The avatar URL is passed through People.reachableUrl together with the server
                // address before its bytes are fetched.
                assertNotNull(seen.avatarUrl)
                // The picture is served as its own bytes, which the avatars decode.
                assertContentEquals(byteArrayOf(1, 2, 3), com.zenmerex.app.core.net.Http.getBytes(People.reachableUrl(seen.avatarUrl!!, server.url)))
                // A username is one person's only.
                assertEquals("username-taken", assertIs<HttpException>(runCatching { bob.setUsername("anya_1") }.exceptionOrNull()).errorCode)

                // The lowercase form is what clashes, so bob's attempt above fails with the error
                // code username-taken. After removeAvatar, the friend's view has no avatar URL at
                // all.
                ann.removeAvatar()
                assertNull(bob.friends().single { it.id == ann.creds.identity }.avatarUrl)
            } finally {
                ann.stop()
                bob.stop()
            }
        }
    }

    /**
     * runBlocking<Unit> is needed because the block's last expression is a withTimeout that
     * returns a map, and a test must return Unit.
     */
    @Test
    fun aFriendOnLineSeesANewNameWithoutReloading() = runBlocking<Unit> {
        StandInServer("R-0", "R-1").use { server ->
            val (ann, bob) = listOf("R-0", "R-1").map { HappierClient(AuthService.createAccount(server.url, it).first, Files.createTempDirectory("profile").toFile()) }
            try {
                ann.addFriend(bob.creds.identity!!)
                bob.addFriend(ann.creds.identity!!)
                ann.setName("Аня")
                bob.start()
                // Waits for a Connected socket first, so that the rename below can only reach bob
                // as a live push.
                withTimeout(10_000) { bob.socket.state.first { it == com.zenmerex.app.core.net.ConnState.Connected } }
                withTimeout(10_000) { bob.names.first { it[ann.creds.identity] == "Аня" } }
                ann.setName("Анна")
                // The new name arrives with no call on bob's side, only through the names flow.
                withTimeout(10_000) { bob.names.first { it[ann.creds.identity] == "Анна" } }
            } finally {
                ann.stop()
                bob.stop()
            }
        }
    }
}
