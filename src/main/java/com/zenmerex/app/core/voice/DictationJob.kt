package com.zenmerex.app.core.voice

import kotlinx.serialization.Serializable

/** A queued dictation job with the speech pieces and text heard so far. */
@Serializable
data class DictationJob(
    val id: String,
    val audio: String,
    val account: String,
    val chat: String,
    val draftBefore: String,
    val createdAt: Long,
    val recording: Boolean = false,
    val tries: Int = 0,
    val pieces: List<SpeechPiece> = emptyList(),
    val heard: List<String> = emptyList(),
    val left: Boolean = false,
)
