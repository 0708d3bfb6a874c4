package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.voice.SpeechNodes
import kotlinx.serialization.json.JsonObject

/** Pairs the machines (id, active, host), sorted by id, with the current voice speech node. */
private class VoiceRouteChanges(
    private val controller: ChatController,
) {
    suspend operator fun invoke(
        machines: Map<String, MachineInfo>,
        json: JsonObject,
    ): Pair<List<Triple<String, Boolean, String>>, String?> {
        // Sorting by id gives a fixed order whatever the map's iteration order is.
        val nodes = machines.values.map { Triple(it.id, it.active, it.host) }.sortedWith(VoiceRouteIdOrder())
        val kind = controller.client.speechNode(SpeechNodes.Kind.Voice)
        return nodes to kind
    }
}
