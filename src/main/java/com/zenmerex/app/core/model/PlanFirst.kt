package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PlanFirst {
    const val BEFORE = "homeagentModeBeforePlanV1"

    /**
     * Toggle plan mode on chat `meta`. On: remember the current permission mode (unless it is
     * already `plan`) and switch to `plan`. Off: restore the remembered mode, else fall back to
     * `default`. Also stamps `permissionModeUpdatedAt` with [now].
     */
    fun apply(meta: JsonObject, on: Boolean, now: Long): JsonObject {
        val current = meta["permissionMode"].str
        val nextMode: String = if (on) "plan" else {
            val remembered = meta[BEFORE].str
            // A missing, blank or "plan" memory falls back to "default", so "off" always leaves
            // plan mode. Example: acceptEdits → on → plan → off → acceptEdits.
            if (remembered.isNullOrBlank() || remembered == "plan") "default" else remembered
        }
        val nextBefore: JsonElement? = when {
            // Only a real non-plan mode is remembered. Turning on while already in plan keeps the
            // earlier remembered value, so a second "on" never stores "plan".
            on && current != null && current != "plan" -> JsonPrimitive(current)
            on -> meta[BEFORE]
            else -> null
        }
        return meta.with("permissionMode", JsonPrimitive(nextMode))
            .with("permissionModeUpdatedAt", JsonPrimitive(now))
            .with(BEFORE, nextBefore)
    }
}
