package com.zenmerex.app.core.voice

import kotlinx.serialization.Serializable

/**
 * Отрезок записи: начало, конец и признак перекрытия.
 */
@Serializable
data class SpeechPiece(
    val from: Long,
    val to: Long,
    val overlap: Boolean = false,
)
