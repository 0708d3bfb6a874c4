/*
 * Checks how accounts are kept. Accounts.upsert adds an entry to a list or refreshes one in place.
 * DesktopCredentialStore writes the list and the active id into a sealed file and reads them back.
 * A file in the older single-account shape is converted on load. The first test uses two accounts
 * on one StandInServer; the second writes the old shape by hand through SealedFile.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.StandInServer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

class SavedServersTest {
    private fun file() = File(Files.createTempDirectory("servers").toFile(), "credentials.bin")

    @Test
    fun twoAccountsAreKeptAcrossARestartAndSigningInAgainRefreshesTheSavedOne() = runBlocking {
        StandInServer("V-0", "V-1").use { server ->
            val (home, homeSecret) = AuthService.createAccount(server.url, "V-0")
            val (work, _) = AuthService.createAccount(server.url, "V-1")
            // upsert returns the new list together with the entry it created or updated.
            val (one, homeEntry) = Accounts.upsert(emptyList(), home)
            // The first entry is renamed before the second is added, so the save must keep a
            // custom name.
            val (two, _) = Accounts.upsert(one.map { it.copy(name = "Дом") }, work)
            val file = file()
            DesktopCredentialStore(file).saveAccounts(two, homeEntry.id)

            val (loaded, active) = DesktopCredentialStore(file).loadAccounts()
            // The account that was never renamed gets Accounts.defaultName of the server url.
            assertEquals(listOf("Дом", Accounts.defaultName(server.url)), loaded.map { it.name })
            assertEquals(homeEntry.id, active)
            // Each loaded credential must still work against the server.
            for (a in loaded) HappierClient(a.credentials).kvGet("none")

            // Signing in to the same server again, typed another way, refreshes the entry in place.
            val again = AuthService.loginWithSecret(server.url, homeSecret).copy(serverUrl = " ${server.url}/ ")
            val (three, saved) = Accounts.upsert(loaded, again)
            assertEquals(listOf(homeEntry.id, loaded[1].id), three.map { it.id })
            // The refreshed entry keeps its custom name but takes the token from the new sign-in.
            assertEquals("Дом" to again.token, saved.name to saved.credentials.token)
        }
    }

    @Test
    fun aSingleAccountFileFromBeforeIsTakenInAsTheActiveAccountAndNoAccountsLeaveNoFile() {
        val file = file()
        val key = ByteArray(32) { it.toByte() }
        SealedFile(file).write(jsonOf("serverUrl" to "https://server.example", "token" to "t-1", "machineKey" to B64.enc(key)).toString().toByteArray())
        val (list, active) = DesktopCredentialStore(file).loadAccounts()
        val only = list.single()
        // The only account becomes the active one and is named after the server host,
        // server.example.
        assertEquals(only.id to "server.example", active to only.name)
        assertContentEquals(key, only.credentials.machineKey)
        // It was written back in the new shape.
        assertEquals(Accounts.fromJson(SealedFile(file).read()!!.decodeToString()).let { (l, a) -> l.map { it.id } to a }, list.map { it.id } to active)

        DesktopCredentialStore(file).saveAccounts(emptyList(), null)
        // Saving an empty list removes the file instead of leaving an empty one.
        assertFalse(file.exists())
    }
}
