package com.zenmerex.app.core.voice

/**
 * Сколько звука лежит в буфере динамиков и ещё не прозвучало,
 * — оценка в миллисекундах, 0 когда линия закрыта.
 */
object TalkSpeakerLatency {
    /**
     * Written by the feed thread after every frame and read from other threads.
     */
    @Volatile
    var ms: Int = 0
}
