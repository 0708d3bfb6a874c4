/*
 * Reads and writes the saved account list as UTF-8 JSON through a SealedFile. loadAccounts returns
 * the list with the active id, and gives an empty list and null when there is no file or any step
 * throws. A file without an "accounts" key is read as one set of credentials, put into a new list,
 * and written back at once through saveAccounts, so later loads take the accounts path. Saving an
 * empty list deletes the file instead of writing one.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SavedAccount
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stores the saved accounts ([Accounts]) in a [SealedFile].
 */
class DesktopCredentialStore(file: File) {
    private val sealed = SealedFile(file)

    fun loadAccounts(): Pair<List<SavedAccount>, String?> = try {
        val data = sealed.read()
        if (data == null) {
            emptyList<SavedAccount>() to null
        } else {
            val text = data.toString(Charsets.UTF_8)
            // The cast throws when the top level is not a JSON object; the catch below then yields
            // the empty result.
            val obj = HJson.parseToJsonElement(text) as JsonObject
            if ("accounts" in obj) {
                Accounts.fromJson(text)
            } else {
                // A file from before multiple accounts: wrap it into the first
                // account and write it back in the new shape.
                val old = Credentials(
                    serverUrl = obj["serverUrl"]!!.jsonPrimitive.content,
                    token = obj["token"]!!.jsonPrimitive.content,
                    machineKey = B64.dec(obj["machineKey"]!!.jsonPrimitive.content),
                    method = obj["method"]?.jsonPrimitive?.contentOrNull ?: "app",
                )
                // Upserting into an empty list gives a one-entry list, and that entry's id becomes
                // the active id.
                val (list, saved) = Accounts.upsert(emptyList(), old)
                saveAccounts(list, saved.id)
                list to saved.id
            }
        }
    } catch (e: Throwable) {
        // This also covers a missing serverUrl, token or machineKey, which throws at its !! above.
        emptyList<SavedAccount>() to null
    }

    fun saveAccounts(list: List<SavedAccount>, activeId: String?) {
        if (list.isEmpty()) {
            sealed.delete()
        } else {
            sealed.write(Accounts.toJson(list, activeId).toByteArray(Charsets.UTF_8))
        }
    }
}
