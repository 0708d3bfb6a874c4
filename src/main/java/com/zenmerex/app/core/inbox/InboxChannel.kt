/*
 * Reads and writes whether the inbox channel is shown, as a versioned entry under one key of a
 * settings JSON object.
 */
package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.with
import kotlinx.serialization.json.JsonObject

object InboxChannel {
    const val SETTINGS_KEY = "homeagentInboxV1"

    /**
     * Falls back to true whenever the nested lookup yields no boolean, so an absent setting counts
     * as shown.
     */
    fun shown(settings: JsonObject?): Boolean =
        get(get(settings, SETTINGS_KEY), "channel").getBool() ?: true

    fun into(settings: JsonObject, shown: Boolean): JsonObject {
        val mine = jsonOf("v" to 1, "channel" to shown)
        return settings.with(SETTINGS_KEY, mine)
    }
}
