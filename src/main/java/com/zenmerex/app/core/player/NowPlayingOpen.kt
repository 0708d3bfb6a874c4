package com.zenmerex.app.core.player

import java.io.File

/** Opens the local copy in the matching engine (creating it first if needed),
 *  applies speed and start position and starts playback. Returns null if a
 *  newer command already superseded this one. */
internal suspend fun openEngine(
    gen: Long,
    item: PlayItem,
    make: () -> PlayerEngine,
    local: File,
    speed: Float,
    startMs: Long,
    tags: AudioTags.Info?
): Pair<Long, AudioTags.Info?>? {
    // Checked before an engine is created or opened.
    if (gen != NowPlaying.generation) return null
    if (!item.available()) error("Трек больше недоступен")
    // Engines are created lazily, one per slot: Round items use roundEngine, all other kinds share
    // engine.
    val e = NowPlaying.engineOf(item.kind) ?: make().also {
        if (item.kind == PlayKind.Round) NowPlaying.roundEngine = it else NowPlaying.engine = it
    }
    val trackMs = e.open(local, item.kind)
    // Checked again after opening, since a newer command may have arrived meanwhile.
    if (gen != NowPlaying.generation) return null
    // The current state for this same track (the user may have changed speed,
    // position or paused meanwhile) wins over the values this open started with.
    val now = NowPlaying._state.value
    val effectiveSpeed = now?.takeIf { it.item.id == item.id }?.speed ?: speed
    e.setSpeed(effectiveSpeed)
    val wins = now?.takeIf { it.item.id == item.id }
    val startAt = wins?.positionMs ?: startMs
    // Seeking only for positive positions; zero plays from the start anyway.
    if (startAt > 0) e.seekTo(startAt)
    // Start playing unless the user has paused this track meanwhile.
    if (wins == null || wins.playing) e.play()
    return trackMs to tags
}
