package com.zenmerex.app.core.player

import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/** Loads everything of the source, builds its items off the main thread and
 *  publishes them, unless a newer source has been set meanwhile. */
internal suspend fun loadMusic(source: MusicSource, gen: Long) {
    // Set before the generation check, so a superseded load still marks loading; a newer load
    // resets this state itself.
    NowPlaying._music.update { it.copy(loading = true, error = null) }
    try {
        source.loadAll()
        val items = withContext(Dispatchers.Default) { buildMusicItems(source) }
        // Items from a load that a newer source has replaced are dropped, not published.
        if (gen == NowPlaying.sourceGeneration) NowPlaying.updateMusic(source.chat, items)
    } catch (ce: CancellationException) {
        // Cancellation has to propagate instead of being shown as an error.
        throw ce
    } catch (e: Throwable) {
        if (gen == NowPlaying.sourceGeneration) NowPlaying._music.update {
            it.copy(
                error = ErrorText.of(e, "Не удалось загрузить музыку")
            )
        }
    } finally {
        // Only the current load clears the flag, so an older one finishing late cannot hide a
        // newer load's progress.
        if (gen == NowPlaying.sourceGeneration)
            NowPlaying._music.update { it.copy(loading = false) }
    }
}
