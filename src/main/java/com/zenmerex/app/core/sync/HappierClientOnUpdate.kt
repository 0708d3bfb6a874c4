package com.zenmerex.app.core.sync

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonObject

/**
 * Handles one `update` body: an `update-account` is merged into the stored raw profile,
 * settings are reloaded, and the profile is reloaded when the account update touches
 * `firstName`, `username` or `avatar`. Reload failures are ignored.
 */
internal suspend fun HappierClient.handleUpdate(body: JsonObject) {
    if (body["t"].str == "update-account") {
        // Store the merged account only when there is one to store.
        ConnectedAccounts.withAccountsOf(_profileRaw.value, body)?.let { _profileRaw.value = it }
    }
    // Settings reload for every update type, not only account updates; a failed reload is ignored.
    runCatching { loadSettings() }
    // Identity fields changed: re-read the profile.
    if (body["t"].str == "update-account" &&
        (body.containsKey("firstName") || body.containsKey("username") || body.containsKey("avatar"))
    ) {
        // Only the key's presence is checked, so a null value still triggers the reload.
        runCatching { loadProfile() }
    }
}
