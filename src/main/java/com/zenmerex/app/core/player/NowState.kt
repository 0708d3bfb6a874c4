package com.zenmerex.app.core.player

/** Снимок плеера. */
data class NowState(
    val item: PlayItem,
    val playing: Boolean,
    val loading: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val speed: Float,
    /** Теги текущей музыкальной дорожки (или null). */
    val tags: AudioTags.Info?,
    /** Очередь: есть куда шагать. */
    val hasPrevious: Boolean,
    val hasNext: Boolean,
    val error: String? = null,
    internal val playbackIdentity: PlaybackIdentity = PlaybackIdentity(item.source, item.cacheKey),
) {
    /**
     * Zero or negative duration gives 0; otherwise clamped to 0..1, e.g. 1500 of 3000 ms gives
     * 0.5.
     */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /** Заголовок UI: музыка предпочитает теги, остальное получает метку по виду. */
    val title: String
        get() = if (item.kind == PlayKind.Music) {
            // Fallback order: tag title, item title, then file name without extension, e.g.
            // "song.mp3" gives "song".
            tags?.title
                ?: item.title
                ?: item.name.substringBeforeLast('.')
        } else {
            item.title ?: if (item.kind == PlayKind.Round) "Видеосообщение" else "Голосовое"
        }

    /** Подзаголовок: для музыки — артист из тегов, если он есть. */
    val subtitle: String?
        get() = if (item.kind == PlayKind.Music) (tags?.artist ?: item.subtitle) else item.subtitle
}
