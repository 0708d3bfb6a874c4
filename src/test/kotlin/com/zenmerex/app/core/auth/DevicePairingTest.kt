/*
 * Runs QR pairing of a new device through the server. The signed-in device starts an offer, and
 * the new device parses the invite's link and runs, reporting its steps. The offer polls until a
 * request arrives, checks it and approves it. The first test follows the whole path to shared
 * credentials and then revokes the device. The second shows a request without the QR's proof being
 * judged forged, the invite then refusing a second device, and an expired invite failing on the
 * device itself.
 */
package com.zenmerex.app.core.auth

import com.zenmerex.app.core.auth.ContourPairing.PhoneJoin.Step
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DevicePairingTest {
    private val server = StandInServer("D-0", "D-1")

    @AfterAll
    fun stop() = server.close()

    /**
     * Polls every 100 ms until the server reports a request and fails after 15 s. The returned
     * request is what check then judges.
     */
    private suspend fun requested(offer: DevicePairing.Offer, invite: DevicePairing.Invite) = withTimeout(15_000) {
        var s = offer.status(invite)
        while (s !is ContourPairing.Status.Requested) { delay(100); s = offer.status(invite) }
        s
    }

    @Test
    fun aDeviceScanningTheQrIsSignedInOnceTheCodesMatchAndCanBeSignedOutAgain() = runBlocking {
        val (creds, _) = AuthService.createAccount(server.url, "D-0")
        // A value stored before pairing; reading it back on the new device later proves that both
        // devices share the account.
        HappierClient(creds).kvSet("draft", "djE=", -1)
        val offer = DevicePairing.Offer(creds)
        val invite = offer.start()

        val steps = Collections.synchronizedList(mutableListOf<Step>())
        // The new device runs concurrently. The list is synchronized so that the step callback and
        // the polling loop below can both use it.
        val joined = async { DevicePairing.NewDevice(assertNotNull(DevicePairing.parse(invite.link())), "Ноутбук Ани").run { steps += it } }
        // A Genuine request carries the name the new device sent and the code it shows.
        val request = assertIs<DevicePairing.Request.Genuine>(DevicePairing.check(invite, requested(offer, invite)))
        assertEquals("Ноутбук Ани", request.name)
        // The new device must be showing Confirm with that same code before the approval is sent.
        withTimeout(5_000) { while (steps.none { it is Step.Confirm }) delay(20) }
        assertEquals(Step.Confirm(request.code), steps.last())
        offer.approve(invite, request)

        // run returns null on failure, as the second test shows, so a non-null result means
        // pairing finished within 20 s.
        val theirs = assertNotNull(withTimeout(20_000) { joined.await() })
        // Both devices hold the same machine key, and the draft written earlier reads back on the
        // new device.
        assertContentEquals(creds.machineKey, theirs.machineKey)
        assertEquals("djE=" to 0L, HappierClient(theirs).kvGet("draft"))
        val device = ContourPairing.devices(creds).single()
        // The new device is listed as joined by pairing and is not yet revoked.
        assertEquals(true to null, device.viaPairing to device.revokedAt)
        ContourPairing.revoke(creds, device.id)
        // After revoke, the server rejects the new device's credentials with 401.
        assertEquals(401, assertIs<HttpException>(runCatching { HappierClient(theirs).kvGet("draft") }.exceptionOrNull()).code)
    }

    @Test
    fun aRequestWithoutTheQrsProofIsForgedAndTheQrServesOnlyOneDevice() = runBlocking {
        val (creds, _) = AuthService.createAccount(server.url, "D-1")
        val offer = DevicePairing.Offer(creds)
        val invite = offer.start()
        // Someone who saw the pairing's id and secret, but not the QR's key, asks first.
        ContourPairing.Join(invite, "Чужой").request()
        // The request reached the offer but lacks the QR's proof, so it is judged Forged.
        assertEquals(DevicePairing.Request.Forged, DevicePairing.check(invite, requested(offer, invite)))

        val steps = mutableListOf<Step>()
        // That earlier request has already taken the invite, so a real device now fails with
        // PairingTaken's message and run returns null.
        assertNull(DevicePairing.NewDevice(invite, "Телефон").run { steps += it })
        assertEquals(Step.Failed(ContourPairing.PairingTaken().message!!), steps.last())
        // An expired QR fails on the device itself.
        steps.clear()
        // expiresAt = 1 is long past. Only the part of the failure message before " —" is
        // compared.
        assertNull(DevicePairing.NewDevice(invite.copy(expiresAt = 1), "Телефон").run { steps += it })
        assertEquals(listOf("QR устарел"), steps.map { (it as Step.Failed).message.substringBefore(" —") })
    }
}
