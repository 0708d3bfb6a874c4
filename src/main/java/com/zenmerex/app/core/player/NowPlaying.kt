package com.zenmerex.app.core.player

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.lock.AppLock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.delay

@OptIn(ExperimentalCoroutinesApi::class)
object NowPlaying {

    private const val TAG = "Player"

    private const val KNOWN = 60
    private const val KNOWN_COVER_BYTES = 300 * 1024

    // ---- Host wiring --------------------------------------------------------------------------

    private var sourceResolver: ((ChatRef) -> MusicSource?)? = null

    val playerShown = MutableStateFlow<Any?>(null)

    private var newEngine: (() -> PlayerEngine)? = null

    private var newRoundEngine: (() -> PlayerEngine)? = null

    internal var files: PlayFiles? = null
    private var speeds: SpeedStore? = null

    // ---- State --------------------------------------------------------------------------------

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** A single-threaded dispatcher for the engines, so their calls never run concurrently. */
    internal val engineThread = Dispatchers.IO.limitedParallelism(1)

    internal var engine: PlayerEngine? = null
    internal var roundEngine: PlayerEngine? = null

    /** The items Next and Previous move through, without duplicates. */
    private var queue: List<PlayItem> = emptyList()
    private var index: Int = -1

    private var job: Job? = null
    private var ticker: Job? = null
    /** Set when a track ended at the end of the queue while more music was still loading;
     *  pause, resume and seeking cancel it. */
    private var pendingNext: Job? = null

    internal val _state = MutableStateFlow<NowState?>(null)
    val state: StateFlow<NowState?> = _state

    /** What the player could read out of audio files, keyed by item id. */
    internal val _known = MutableStateFlow<Map<String, AudioTags.Info>>(emptyMap())
    val known: StateFlow<Map<String, AudioTags.Info>> = _known

    /** Canonical bound music queue plus its current transient ordering. */
    private val _music = MutableStateFlow(MusicQueueState())
    val music: StateFlow<MusicQueueState> = _music
    private var canonicalMusic: List<PlayItem> = emptyList()
    private var shuffledIds: List<String> = emptyList()
    private var musicSource: MusicSource? = null
    private var sourceWatch: Job? = null
    private var sourceLoad: Job? = null
    /** Bumped whenever the music source is dropped or replaced, so a stale source job can tell
     *  it is no longer current. */
    private var sourceGeneration: Long = 0L
    /**
     * Which cacheKey each entry in _known was read from.
     */
    internal val knownVersions = mutableMapOf<String, String>()

    /** Engine callbacks carry the generation their file was started under. A late callback from a
     *  file that is no longer current must not mark the player as finished. */
    internal var generation: Long = 0L

    internal fun engineOf(kind: PlayKind): PlayerEngine? =
        if (kind == PlayKind.Round) roundEngine else engine

    val installed: Boolean get() = newEngine != null

    // ---- Host wiring --------------------------------------------------------------------------

    /** Resolves a chat to its music source when a song from that chat starts playing. */
    fun installMusicSources(resolve: (ChatRef) -> MusicSource?) { sourceResolver = resolve }

    /** Whether the system media controls must hide the current item. */
    fun systemHidden(): Flow<Boolean> = NowPlayingSystemHiddenFlow(state).distinctUntilChanged()
        .transformLatest { nowPlayingSystemHiddenTransform(this, it) }

    /** A transport action, ignored while the app lock hides content. */
    fun command(command: PlayerCommand) {
        // Hidden content ignores every command, Stop included.
        if (AppLock.current?.contentHidden() == true) return
        when (command) {
            PlayerCommand.Play -> resume()
            PlayerCommand.Pause -> pause()
            PlayerCommand.Toggle -> if (state.value?.playing == true) pause() else resume()
            PlayerCommand.Next -> next()
            PlayerCommand.Previous -> previous()
            PlayerCommand.Stop -> close()
        }
    }

    fun systemSeek(ms: Long, expected: PlaybackIdentity? = state.value?.playbackIdentity) {
        val current = state.value ?: return
        // The identity must be the very object captured when the seek was requested; updateMusic
        // makes a new one when the file's revision changes, so a seek aimed at the old version is
        // dropped even though the item id is the same.
        if (expected == null || expected !== current.playbackIdentity ||
            expected.source != current.item.source ||
            expected.revision != current.item.cacheKey) return
        if (AppLock.current?.contentHidden() == true) return
        seekTo(ms)
    }

    /** Captures the current playback identity before the seek is dispatched, so a seek that
     *  arrives after the track changed is dropped. */
    fun dispatchSystemSeek(ms: Long, dispatch: (() -> Unit) -> Unit) {
        val expected = state.value?.playbackIdentity
        dispatch { systemSeek(ms, expected) }
    }

    fun interrupt() { scope.launch { pause() } }

    /** Binds the music queue to a chat's source and watches it for changes. */
    fun bindMusic(source: MusicSource) {
        // Binding the same chat again keeps the existing watch and load.
        if (musicSource?.chat == source.chat) return
        sourceWatch?.cancel()
        sourceLoad?.cancel()
        musicSource = source
        // Jobs from an earlier binding compare against this value and stop writing once it moves
        // on.
        val generation = sourceGeneration + 1L
        sourceGeneration = generation
        sourceWatch = scope.launch {
            source.changes.collect { if (generation == sourceGeneration) updateMusic(source.chat, source.snapshot()) }
        }
    }

    /** Loads the bound source's music unless a load is already running. */
    fun loadMusic() {
        val source = musicSource ?: return
        // At most one load runs at a time; later calls return until it ends.
        if (sourceLoad?.isActive == true) return
        val generation = sourceGeneration
        sourceLoad = scope.launch {
            source.loadAll()
            val items = source.snapshot()
            // A load that finishes after the source was dropped or replaced is discarded.
            if (generation == sourceGeneration) updateMusic(source.chat, items)
        }
    }

    /** Adopt music rows for the bound chat. They update the music set even while another media
     *  type from the chat is playing; the active queue is replaced only when the current item is a song. */
    fun updateMusic(chat: ChatRef, items: List<PlayItem>) {
        // Rows for a chat other than the bound one, or arriving while an item from another chat
        // plays, are ignored.
        if (musicSource?.chat != chat || state.value?.item?.source?.let { it != chat } == true) return
        canonicalMusic = items.filter { it.kind == PlayKind.Music && it.source == chat }.distinctBy { it.id }
        rebuildMusic()
        val item = state.value ?: return
        if (item.item.kind != PlayKind.Music || item.item.source != chat) return
        // The current song keeps its place if it is still in the rebuilt queue; a changed revision
        // pauses it and asks for the new version to be started.
        val newIndex = queue.indexOfFirst { it.id == item.item.id }
        // The current song keeps playing only if it is still in the queue and available; otherwise
        // it pauses with an error.
        if (newIndex >= 0 && queue[newIndex].available()) {
            val replaced = item.item.cacheKey != queue[newIndex].cacheKey
            if (replaced) {
                pause()
                _known.update { it - item.item.id }
                knownVersions.remove(item.item.id)
            }
            index = newIndex
            _state.update { current ->
                current?.copy(item = queue[newIndex], tags = if (replaced) null else current.tags,
                    hasPrevious = previousIndex() >= 0, hasNext = nextIndex() >= 0,
                    error = if (replaced) "Файл изменён. Нажмите «Слушать», чтобы открыть новую версию." else current.error,
                    playbackIdentity = if (replaced) PlaybackIdentity(queue[newIndex].source, queue[newIndex].cacheKey)
                    else current.playbackIdentity)
            }
            return
        }
        pause()
        _state.update { it?.copy(error = "Трек больше недоступен") }
    }

    fun setMusicOrder(order: MusicOrder) {
        _music.update { it.copy(order = order) }
        rebuildMusic()
    }

    fun setMusicRepeat(repeat: MusicRepeat) {
        _music.update { it.copy(repeat = repeat) }
        refreshNeighbours()
    }

    fun setMusicShuffle(shuffle: Boolean) {
        if (shuffle == _music.value.shuffle) return
        shuffledIds = if (shuffle) canonicalMusic.map(PlayItem::id).shuffled() else emptyList()
        _music.update { it.copy(shuffle = shuffle) }
        rebuildMusic()
    }

    private fun rebuildMusic() {
        val mode = _music.value
        val ordered = canonicalMusic.sortedWith(
            if (mode.order == MusicOrder.NewestFirst) compareByDescending<PlayItem> { it.at } else compareBy<PlayItem> { it.at },
        )
        // Preserve the existing shuffle bag when its songs remain, then append songs added since the
        // bag was created, so the order stays stable as songs are added.
        val next = if (mode.shuffle) {
            // Shuffle bag kept stable: bag [c, a, b] with songs a, b, d now present keeps [a, b]
            // in bag order, drops c, then appends d as [a, b, d]. The filterNot below still sees
            // the old bag, because the right side is evaluated before the assignment.
            val known = shuffledIds.filter { id -> ordered.any { it.id == id } }
            shuffledIds = known + ordered.map(PlayItem::id).filterNot(shuffledIds::contains)
            val byId = ordered.associateBy(PlayItem::id)
            shuffledIds.mapNotNull(byId::get)
        } else ordered
        _music.value = mode.copy(items = next)
        // Only a playing song takes over the active queue; while a voice note or round plays, the
        // music set changes but Next and Previous keep their current queue.
        if (_state.value?.item?.kind == PlayKind.Music) {
            queue = next
            val current = _state.value?.item?.id
            index = queue.indexOfFirst { it.id == current }
            refreshNeighbours()
        }
    }

    private fun refreshNeighbours() =
        _state.update { it?.copy(hasPrevious = previousIndex() >= 0, hasNext = nextIndex() >= 0) }

    fun selectMusic(id: String) {
        val music = _music.value.items
        music.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { play(music, it) }
    }

    /** Takes the song at [at] out of the music queue; only songs after the current one can go. */
    fun unqueue(at: Int) {
        val music = _music.value.items
        val current = music.indexOfFirst { it.id == _state.value?.item?.id }
        if (at <= current || at !in music.indices) return
        val left = music.filterIndexed { i, _ -> i != at }
        _music.update { it.copy(items = left) }
        if (queue == music) queue = left
    }

    // ---- Engines ------------------------------------------------------------------------------

    /** Remembers the engine factory, the file store and the speed preferences. */
    fun install(engine: () -> PlayerEngine, files: PlayFiles, speeds: SpeedStore?) {
        newEngine = engine
        this.files = files
        this.speeds = speeds
    }

    /** Replaces the file store; only allowed while nothing is playing. */
    fun accountFiles(files: PlayFiles) {
        // Throws IllegalStateException if anything is current.
        check(_state.value == null)
        this.files = files
    }

    /** The engine factory for round videos. */
    fun installRounds(engine: () -> PlayerEngine) { newRoundEngine = engine }

    /** Round videos share the voice message speed. */
    private fun speedKind(kind: PlayKind) = if (kind == PlayKind.Round) PlayKind.Voice else kind

    /**
     * Without a speed store the speed is 1, still passed through clamp.
     */
    fun speedOf(kind: PlayKind): Float =
        PlaybackSpeed.clamp(speeds?.speed(speedKind(kind)) ?: 1f)

    // ---- Queries ------------------------------------------------------------------------------

    fun isCurrent(id: String): Boolean = state.value?.item?.id == id

    fun hasCopy(item: PlayItem): Boolean = files?.cached(item.cacheKey) != null

    // ---- Transport ----------------------------------------------------------------------------

    fun toggle(id: String, queue: () -> List<PlayItem>, startMs: Long = 0L) {
        val s = _state.value
        // The same item with an error does not toggle; it falls through and is played again.
        if (s != null && s.item.id == id && s.error == null) {
            if (!s.playing && !s.loading) resume() else pause()
            return
        }
        val q = queue()
        val at = q.indexOfFirst { it.id == id }
        if (at < 0) return
        play(q, at, startMs)
    }

    fun play(queue: List<PlayItem>, at: Int, startMs: Long = 0L) {
        val item = queue.getOrNull(at) ?: return
        // Without an installed engine factory for this kind, the request is ignored.
        val make = (if (item.kind == PlayKind.Round) newRoundEngine else newEngine) ?: return
        // A track from another chat drops the bound music source.
        if (musicSource != null && musicSource?.chat != item.source) {
            sourceGeneration += 1L
            sourceWatch?.cancel()
            sourceLoad?.cancel()
            musicSource = null
            _music.update { it.copy(loading = false) }
        }
        this.queue = queue.distinctBy { it.id }
        index = this.queue.indexOfFirst { it.id == item.id }
        // For songs the queue becomes the ordered or shuffled music list, so any non-music items
        // passed in are dropped from it.
        if (item.kind == PlayKind.Music) {
            canonicalMusic = this.queue.filter { it.kind == PlayKind.Music }
            rebuildMusic()
            this.queue = _music.value.items
            index = this.queue.indexOfFirst { it.id == item.id }
        }
        // Bumped before any engine call, so a finished or position callback from the previous file
        // carries an older generation and is ignored.
        generation += 1L
        val gen = generation
        MediaFocus.take(this) { pause() }
        job?.cancel()
        ticker?.cancel()
        pendingNext?.cancel()
        pendingNext = null
        // Both engines are paused on the engine thread, so they finish any queued call first and
        // are then reused for the new item.
        scope.launch(engineThread) {
            engine?.pause()
            roundEngine?.pause()
        }
        val speed = speedOf(item.kind)
        // Tags are reused only if they were read from the same revision of the file.
        _state.value = NowState(
            item, true, true, startMs.coerceAtLeast(0L), item.durationMs, speed,
            _known.value[item.id]?.takeIf { knownVersions[item.id] == item.cacheKey },
            previousIndex() >= 0, nextIndex() >= 0,
        )
        if (item.kind == PlayKind.Music && musicSource?.chat != item.source) {
            item.source?.let { chat ->
                sourceResolver?.invoke(chat)?.let { source ->
                    bindMusic(source)
                    loadMusic()
                }
            }
        }
        // Fetches the file, reads its tags, opens the engine and starts the ticker.
        job = scope.launch { playOpenRoutine(gen, item, make, speed, startMs) }
    }

    internal fun fail(gen: Long, why: String) {
        if (gen != generation) return
        _state.update { it?.copy(playing = false, loading = false, error = "Не удалось воспроизвести: $why") }
        scope.launch {
            if (gen != generation) return@launch
            withContext(engineThread) {
                engine?.pause()
                roundEngine?.pause()
            }
        }
    }

    internal fun tick(gen: Long) {
        ticker?.cancel()
        ticker = scope.launch { nowPlayingTick(gen) }
    }

    internal fun finished(gen: Long) {
        if (gen != generation) return
        // Repeat One restarts the same index from the beginning.
        if (state.value?.item?.kind == PlayKind.Music && _music.value.repeat == MusicRepeat.One) {
            play(queue, index)
            return
        }
        // At the end of the loaded songs with a load still running, the player waits for the load
        // instead of closing, then picks whatever comes next.
        if (state.value?.item?.kind == PlayKind.Music &&
            sourceLoad?.isActive == true && index == queue.lastIndex) {
            // The last loaded song ended while more music is still loading: wait for it.
            _state.update { it?.copy(playing = false, positionMs = it.durationMs) }
            pendingNext = scope.launch {
                sourceLoad?.join()
                if (gen != generation) return@launch
                pendingNext = null
                val n = nextIndex()
                if (n >= 0) play(queue, n) else close()
            }
            return
        }
        val n = nextIndex()
        if (n >= 0) play(queue, n) else close()
    }

    /** Music moves only to music, everything else only to non-music. */
    private fun together(a: PlayKind, b: PlayKind): Boolean =
        (a == PlayKind.Music) == (b == PlayKind.Music)

    private fun nextIndex(): Int {
        val kind = queue.getOrNull(index)?.kind ?: return -1
        // Items of the other group are skipped: in [voice, song, voice], Next from index 0 goes to
        // 2.
        for (i in index + 1 until queue.size) {
            if (together(queue[i].kind, kind)) return i
        }
        // With repeat All the search wraps to the first song; with a single song this is the
        // current index, so it plays again.
        if (kind == PlayKind.Music && _music.value.repeat == MusicRepeat.All) {
            return queue.indexOfFirst { it.kind == PlayKind.Music }
        }
        return -1
    }

    private fun previousIndex(): Int {
        val kind = queue.getOrNull(index)?.kind ?: return -1
        for (i in index - 1 downTo 0) {
            if (together(queue[i].kind, kind)) return i
        }
        if (kind == PlayKind.Music && _music.value.repeat == MusicRepeat.All) {
            return queue.indexOfLast { it.kind == PlayKind.Music }
        }
        return -1
    }

    fun pause() {
        pendingNext?.cancel()
        pendingNext = null
        val s = _state.value ?: return
        _state.value = s.copy(playing = false)
        val gen = generation
        scope.launch(engineThread) {
            if (gen == generation) engineOf(s.item.kind)?.pause()
        }
    }

    fun resume() {
        pendingNext?.cancel()
        pendingNext = null
        val s = _state.value ?: return
        if (!s.item.available()) {
            pause()
            _state.update { it?.copy(error = "Трек больше недоступен") }
            return
        }
        // After an error, resuming opens the file again from the stored position.
        if (s.error != null) {
            play(queue, index, s.positionMs)
            return
        }
        MediaFocus.take(this) { pause() }
        _state.value = s.copy(playing = true)
        // While the file is still opening only the flag changes; the engine is not called yet.
        if (s.loading) return
        val gen = generation
        scope.launch(engineThread) {
            if (gen == generation) engineOf(s.item.kind)?.play()
        }
    }

    fun seekTo(ms: Long) {
        pendingNext?.cancel()
        pendingNext = null
        val s = _state.value ?: return
        // A duration of zero or less means unknown, so only the lower bound applies. With 180000
        // ms duration, a seek to 200000 lands at 180000.
        val to = if (s.durationMs > 0L) ms.coerceIn(0L, s.durationMs) else ms.coerceAtLeast(0L)
        _state.value = s.copy(positionMs = to)
        if (!s.loading && s.error == null) {
            val gen = generation
            scope.launch(engineThread) {
                if (gen == generation) engineOf(s.item.kind)?.seekTo(to)
            }
            return
        }
        // While loading, only the stored position changes; after an error the file is reopened at
        // that position.
        if (s.error != null) play(queue, index, to)
    }

    fun setSpeed(speed: Float) {
        val s = _state.value
        val x = PlaybackSpeed.clamp(speed)
        // With nothing playing the speed is neither applied nor stored.
        val kind = s?.item?.kind ?: return
        speeds?.setSpeed(speedKind(kind), x)
        _state.value = s.copy(speed = x)
        scope.launch(engineThread) { engineOf(kind)?.setSpeed(x) }
    }

    fun cycleSpeed() {
        _state.value?.let { setSpeed(PlaybackSpeed.next(it.speed)) }
    }

    fun next() {
        nextIndex().takeIf { it >= 0 }?.let { play(queue, it) }
    }

    /** Within the first three seconds Previous moves to the earlier item, later it restarts. */
    fun previous() {
        val s = _state.value ?: return
        val p = previousIndex()
        // Within 3000 ms of the start Previous moves back; later, or with no earlier item, it
        // restarts the current one.
        if (s.positionMs <= 3000L && p >= 0) play(queue, p) else seekTo(0L)
    }

    fun preview(
        state: NowState?,
        known: Map<String, AudioTags.Info> = emptyMap(),
        music: List<PlayItem> = emptyList(),
    ) {
        // Both generations are bumped so running play, load and watch jobs drop their results; the
        // engines themselves are left as they are.
        generation += 1L
        job?.cancel()
        ticker?.cancel()
        pendingNext?.cancel()
        pendingNext = null
        sourceGeneration += 1L
        sourceWatch?.cancel()
        sourceLoad?.cancel()
        musicSource = null
        _state.value = state
        _known.value = known
        // Without a music list, the previewed song alone forms the music set.
        canonicalMusic = music.ifEmpty { listOfNotNull(state?.item?.takeIf { it.kind == PlayKind.Music }) }
        _music.value = MusicQueueState(canonicalMusic)
    }

    fun forget() {
        // The job is captured before close cancels it; its completion handler still runs after
        // cancellation.
        val loading = job
        close()
        sourceResolver = null
        _known.value = emptyMap()
        knownVersions.clear()
        val store = files ?: return
        // Clearing runs on the engine thread so it comes after engine work already queued there.
        val wipe: () -> Unit = { scope.launch(engineThread) { store.clear() } }
        wipe()
        // The playback job may still be writing to the store; wipe again once it ends.
        loading?.invokeOnCompletion { wipe() }
    }

    fun close() {
        generation += 1L
        job?.cancel()
        ticker?.cancel()
        pendingNext?.cancel()
        pendingNext = null
        _state.value = null
        queue = emptyList()
        index = -1
        sourceGeneration += 1L
        sourceWatch?.cancel()
        sourceLoad?.cancel()
        musicSource = null
        canonicalMusic = emptyList()
        shuffledIds = emptyList()
        _music.value = MusicQueueState()
        MediaFocus.release(this)
        // Released on the engine thread so that calls already queued for the engines run first.
        scope.launch(engineThread) {
            engine?.release()
            engine = null
            roundEngine?.release()
            roundEngine = null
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
