package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.SttAction
import java.io.File

/**
 * where a voice note sits in its life, held as one value.
 *
 * each stage the note passes through is its own state, carrying only what is
 * true of it.
 */
sealed interface Dictation {

    /** nothing in progress. */
    data object Idle : Dictation

    /**
     * live capture. [opId] names the capture for its lifetime; [sendAfter]
     * sends the result once the take is transcribed.
     */
    data class Recording(
        val opId: String,
        val startedAt: Long,
        val sendAfter: Boolean = false,
    ) : Dictation

    /**
     * between the end of the take and the words coming back. a longer take goes
     * in [pieces], with [piece] the one currently in flight.
     */
    data class Transcribing(
        val opId: String,
        val sendAfter: Boolean,
        val piece: Int = 0,
        val pieces: Int = 0,
    ) : Dictation

    /**
     * a take that did not come back. the audio is kept on disk ([audio]) when
     * there is a take to keep; [skipPiece] set means only that one piece is
     * missing. [message] says what went wrong.
     */
    data class Failed(
        val message: String,
        val audio: File?,
        val retryable: Boolean,
        val jobId: String? = null,
        val saveOnly: Boolean = false,
        val skipPiece: Int? = null,
    ) : Dictation

    /**
     * the take is kept and waits to be sent. [message] and [action] say what
     * fixes it.
     */
    data class Waiting(
        val opId: String,
        val message: String,
        val action: SttAction? = null,
        val busy: Boolean = false,
        val offline: Boolean = true,
    ) : Dictation

    /**
     * dictation cannot be used right now; [message] and [action] say what is
     * missing.
     */
    data class Unavailable(
        val message: String,
        val action: SttAction? = null,
        val busy: Boolean = false,
    ) : Dictation
}
