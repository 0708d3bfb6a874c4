/*
 * Wraps each kind of chat bubble attachment in one sealed type, so an exhaustive `when` can handle
 * every variant.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.movies.FilmLinks

sealed interface BubbleAttachment {
    data class Round(val value: BubbleRound) : BubbleAttachment
    data class Photos(val value: BubblePhotos) : BubbleAttachment
    data class Video(val value: BubbleVideo) : BubbleAttachment
    data class Voice(val value: BubbleVoice) : BubbleAttachment
    data class Audio(val value: BubbleAudio) : BubbleAttachment
    data class File(val value: BubbleFile) : BubbleAttachment
    /**
     * Unlike the other variants, this one carries a film link rather than a bubble model.
     */
    data class Film(val link: FilmLinks.Link) : BubbleAttachment
}
