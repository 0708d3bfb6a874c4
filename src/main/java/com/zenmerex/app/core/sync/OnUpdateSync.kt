/*
 * Reacts to a pushed update: for account updates it merges connected accounts into the raw profile
 * first, then reloads settings and, when identity fields appear, the profile.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonObject

internal suspend fun HappierClient.onUpdateSync(body: JsonObject) {
    if (body["t"].getStr() == "update-account") {
        ConnectedAccounts.withAccountsOf(_profileRaw.value, body)?.let { _profileRaw.value = it }
    }
    // A failed settings reload is swallowed so the profile reload below still runs.
    runCatching { loadSettings() }
    if (body["t"].getStr() == "update-account" &&
        (body.containsKey("firstName") || body.containsKey("username") || body.containsKey("avatar"))) {
        runCatching { loadProfile() }
    }
}
