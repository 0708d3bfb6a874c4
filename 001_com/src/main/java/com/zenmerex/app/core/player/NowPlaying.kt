package com.zenmerex.app.core.player

import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Now-playing state behind the mini player: playback, the music queue, and finished tracks
 * advancing to the next.
 */
object NowPlaying {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow<NowState?>(null)
    val state: StateFlow<NowState?> = _state

    private val _music = MutableStateFlow(MusicQueueState())
    val music: StateFlow<MusicQueueState> = _music

    /** The item whose expanded player sheet is open, or null when it is closed. */
    val playerShown = MutableStateFlow<PlayItem?>(null)

    private var engine: PlayerEngine? = null
    private var roundEngine: PlayerEngine? = null

    /** Bumped on every new playback so delayed work can tell it is stale. */
    private var generation = 0L

    /** Bumped whenever a new music source is bound. */
    private var sourceGeneration = 0L
    private var sourceLoad: Job? = null
    private var sourceWatch: Job? = null

    private var queue: List<PlayItem> = emptyList()
    private var index = -1

    fun play(items: List<PlayItem>, index: Int, position: Long = 0L) {
        // An out-of-range index leaves the current playback untouched.
        val item = items.getOrNull(index) ?: return
        generation++
        queue = items
        this.index = index
        _state.value = NowState(item = item, position = position)
        engine?.play(item, position)
    }

    fun pause() {
        engine?.pause()
        _state.update { it?.copy(playing = false) }
    }

    fun close() {
        // Invalidates pending fail and finished work for the closed item.
        generation++
        _state.value = null
        playerShown.value = null
        // Each release is guarded so a failing first engine still lets the second be released.
        scope.launch {
            runCatching { engine?.release() }
            engine = null
            runCatching { roundEngine?.release() }
            roundEngine = null
        }
    }

    /** Pauses playback and hides the player sheet. */
    fun interrupt() {
        scope.launch {
            pause()
            playerShown.value = null
        }
    }

    /** Shows [error]; anything but music closes itself after a few seconds if still failed. */
    fun fail(error: String) {
        _state.update { it?.copy(error = error) }
        // Captured so a later play or close makes this delayed check do nothing.
        val gen = generation
        scope.launch {
            // Music never closes itself on error; the error stays shown.
            if (_state.value?.item?.kind == PlayKind.Music) return@launch
            delay(4000)
            if (gen == generation && _state.value?.error != null) close()
        }
    }

    /** Advances to the next item once the current one ends, waiting for a pending queue load first. */
    fun finished() {
        val gen = generation
        scope.launch {
            // Waits for a pending queue load so its error or success is known before choosing what
            // follows.
            sourceLoad?.join()
            // A play or close during the wait makes this advance stale.
            if (gen != generation) return@launch
            val next = nextIndex()
            if (_music.value.error != null) {
                _state.update { it?.copy(error = _music.value.error) }
            } else if (next >= 0) {
                play(queue, next)
            } else {
                close()
            }
        }
    }

    /**
     * Returns -1 at the last item or on an empty queue.
     */
    fun nextIndex(): Int = if (index + 1 < queue.size) index + 1 else -1

    /** Loads [source]'s queue once, then keeps it in step with the source's changes. */
    fun bindMusic(source: MusicSource) {
        // Bumped before loading so results from a previously bound source are dropped.
        val gen = ++sourceGeneration
        sourceWatch?.cancel()
        loadMusic(source)
        sourceWatch = scope.launch {
            try {
                source.changes.collect {
                    val items = withContext(Dispatchers.Default) { source.snapshot() }
                    // Skips snapshots that finish after another source was bound.
                    if (gen == sourceGeneration) updateMusic(source.chat, items)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (gen == sourceGeneration) {
                    _music.update {
                        it.copy(
                            error = ErrorText.of(
                                e,
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043c\u0443\u0437\u044b\u043a\u0443"
                            )
                        )
                    }
                }
            }
        }
    }

    private fun loadMusic(source: MusicSource) {
        val gen = sourceGeneration
        sourceLoad = scope.launch {
            val items = withContext(Dispatchers.Default) { source.snapshot() }
            if (gen == sourceGeneration) updateMusic(source.chat, items)
        }
    }

    fun updateMusic(chat: String, items: List<PlayItem>) {
        // A successful snapshot clears any earlier error.
        _music.update { it.copy(chat = chat, items = items, error = null) }
    }

    /** Stops playback and clears the stored play files in the background. */
    fun forget(files: PlayFiles) {
        close()
        val wipe = { store: PlayFiles ->
            scope.launch {
                runCatching { store.clear() }
            }
        }
        wipe(files)
    }
}
