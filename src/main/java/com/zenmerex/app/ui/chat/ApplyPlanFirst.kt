package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Включает или выключает план-режим для сессии. */
internal suspend fun applyPlanFirst(client: HappierClient, id: String, on: Boolean) {
    // Sends the requested value directly; it does not toggle the current state.
    client.setPlanFirst(id, on)
}
