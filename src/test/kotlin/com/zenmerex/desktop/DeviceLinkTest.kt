/*
 * Runs the device-link handshake against a StandInServer. A computer registers a link request and
 * waits; an already signed-in account parses the request's deep link and approves it by its public
 * key; the computer then receives credentials for that account. The test also expects a second
 * approval of the same key to fail with the server's message, and an approval for an unknown key
 * to give Expired.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DeviceLinkTest {
    @Test
    fun aComputerShowingItsLinkIsSignedInByAnApprovingDeviceOnce() = runBlocking {
        StandInServer("L-0").use { server ->
            val (creds, _) = AuthService.createAccount(server.url, "L-0")
            val computer = AuthService.AppLinkRequest(server.url)
            computer.register()
            // await runs in its own coroutine because it returns only after the approval, which
            // happens below on this coroutine.
            val signedIn = async { computer.await() }

            // The signed-in device reads the link (a QR) and approves it.
            val target = assertNotNull(AuthService.parseLink(computer.deepLink))
            assertEquals(server.url, target.serverUrl)
            LinkApprover(creds, target.serverUrl!!).approve(target.publicKey)
            val theirs = assertNotNull(withTimeout(15_000) { signedIn.await() })
            // A matching machine key shows the computer joined the approver's account.
            assertContentEquals(creds.machineKey, theirs.machineKey)
            // A read of a missing key answering null and -1 shows the server accepts the new
            // credentials.
            assertEquals(null to -1L, HappierClient(theirs).kvGet("none"))

            // The same key cannot be approved twice, so a shown link signs in only one computer.
            val again = runCatching { LinkApprover(creds, server.url).approve(target.publicKey) }.exceptionOrNull()
            assertEquals("Запрос на вход истёк или уже использован — попробуйте ещё раз", again?.message)
            assertEquals(AuthService.ApproveResult.Expired, AuthService.approveLink(creds, AuthService.LinkTarget(ByteArray(32) { 7 }, null)))
        }
    }
}
