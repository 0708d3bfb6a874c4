/*
 * Picks a playback kind from a file name: round-video names are checked first, non-audio gives
 * null, voice*.wav in any case gives Voice, and other audio gives Music.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.model.MediaRefs

enum class PlayKind {
    /** Голосовое сообщение. */
    Voice,

    /** Музыка. */
    Music,

    /** Видеосообщение. */
    Round;

    companion object {
        fun file(name: String, mime: String?): PlayKind? = when {
            MediaRefs.isRound(name) -> Round
            !AudioTags.isAudio(name, mime) -> null
            // Голосовое — только voice*.wav; остальное аудио считается музыкой.
            name.lowercase().startsWith("voice") && name.lowercase().endsWith(".wav") -> Voice
            else -> Music
        }
    }
}
