package com.zenmerex.app.core.voice

import kotlinx.serialization.json.JsonObject

/** Outcome of one utterance: sent with its text and metadata, or failed with a reason. */
sealed interface TalkShot {
    /**
     * [meta] must be a JSON object; arrays or plain values cannot be carried.
     */
    data class Sent(val text: String, val meta: JsonObject) : TalkShot
    data class Failed(val why: String) : TalkShot
}
