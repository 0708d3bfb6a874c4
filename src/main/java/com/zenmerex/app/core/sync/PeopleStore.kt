/*
 * Stores people search entries as one file per key, sealed and opened with the account's machine
 * key. Reads return null instead of failing, and writes replace the file whole.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.people.PeopleSearch
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.serialization.json.JsonElement

internal class PeopleStore(private val dir: File, private val client: HappierClient) : PeopleSearch.Store {
    // Leftover temporary files are not entries.
    override fun keys(): List<String> =
        dir.listFiles()?.map { it.name }?.filterNot { it.endsWith(".tmp") } ?: emptyList()

    override fun read(key: String): JsonElement? {
        val f = File(dir, key)
        if (!f.exists()) return null
        // A missing file and any read or open failure both yield null, so an unreadable entry
        // looks absent.
        return runCatching {
            AccountScoped.open(f.readText(), client.creds.machineKey, 81)
        }.getOrNull()
    }

    override fun write(key: String, value: JsonElement) {
        // The directory is created on first write; until then keys() is empty because listFiles
        // returns null.
        dir.mkdirs()
        File(dir, key).writeReplacing(AccountScoped.seal(value, client.creds.machineKey, 81))
    }

    override fun delete(key: String) {
        File(dir, key).delete()
    }
}
