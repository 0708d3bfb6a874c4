package com.zenmerex.app.core.net

import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.ByteString

/**
 * Мультиплексор туннеля: один WebSocket к куплеру несёт много потоков. Хендшейк (ha-mux/1)
 * выполняется один раз на сокет: клиент шлёт его, сервер должен ответить тем же, иначе слот
 * считается неподдерживаемым.
 *
 * Кадр — [1 байт тип][4 байта stream-id big-endian][данные]. DATA несёт не больше 64 КБ.
 * Каждый поток ведёт окно отправки; WINDOW возвращает кредит. END / RESET закрывают потоки.
 * Свои потоки открываются с нечётными id.
 *
 * Потеря сокета обрывает все его потоки.
 */
internal class TunnelMux(
    route: TunnelRoute,
    client: OkHttpClient,
    private val timeouts: Tunnels.Timeouts = Tunnels.Timeouts(),
    private val onGone: (TunnelMux) -> Unit
) {
    companion object {
        const val HELLO = "ha-mux/1"
        const val OPEN = 1
        const val DATA = 2
        const val END = 3
        const val RESET = 4
        const val WINDOW = 5

        /**
         * Each stream starts with 1 MiB of send credit.
         */
        const val WINDOW_BYTES = 1 shl 20
        const val MAX_DATA = 64 * 1024

        // One shared WS: a stream writer sends frames only while the shared queue is below this.
        private const val QUEUE_LIMIT = 1L shl 20

        // A slot without streams for this long is closed.
        const val IDLE_MS = 90_000L
        /**
         * The two markers are distinct empty arrays told apart by identity.
         */
        private val END_MARK = ByteArray(0)
        private val GONE_MARK = ByteArray(0)
        private val idle = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "tunnel-mux-idle").apply { isDaemon = true }
        }

        fun frame(type: Int, id: Int, b: ByteArray? = null, off: Int = 0, len: Int = b?.size ?: 0): ByteString {
            val buf = Buffer().writeByte(type).writeInt(id)
            if (b != null && len > 0) buf.write(b, off, len)
            return buf.readByteString()
        }
    }

    val createdAt = System.currentTimeMillis()

    // Silence-watchdog hits since the last frame heard; any incoming frame resets it.
    private val silentStreams = AtomicInteger()

    /** Время последнего принятого кадра; 0, пока не было ни одного. */
    @Volatile
    private var lastHeardAt = 0L

    enum class State { Opening, Open, Closed }

    @Volatile
    var state = State.Opening
        private set

    /** Set when the slot closed during the handshake in a way that means the coupler doesn't serve mux. */
    @Volatile
    var unsupported = false
        private set

    private val opened = CountDownLatch(1)
    private val streams = ConcurrentHashMap<Int, Stream>()
    private val nextId = AtomicInteger(1)

    @Volatile
    private var idleSince = System.currentTimeMillis()

    @Volatile
    private var ws: WebSocket? = null

    init {
        ws = client.newWebSocket(
            Request.Builder().url("${route.broker}/tunnel/v1/connect?node=${route.nodeId}").build(),
            object : WebSocketListener() {
                // The WebSocket upgrade succeeded; only then can a handshake failure mean "unsupported".
                @Volatile
                var paired = false

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The slot goes Open only once the coupler has answered the handshake.
                    paired = true
                    webSocket.send(HELLO)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text frames matter only during the handshake. After that they are ignored.
                    if (state != State.Opening) return
                    if (text == HELLO) {
                        state = State.Open
                        opened.countDown()
                        // The idle timer starts at open, so a slot that never gets a stream also
                        // closes after IDLE_MS.
                        scheduleIdleCheck()
                    } else {
                        // Any other answer: the coupler doesn't speak this protocol.
                        close(unsupported = true)
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Binary frames that arrive before the handshake answer are dropped.
                    if (state == State.Open) dispatch(bytes)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Codes from 4000 up are application-defined, so the coupler chose to refuse
                    // and the slot isn't marked unsupported.
                    close(unsupported = paired && state == State.Opening && code < 4000)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    close(unsupported = paired && state == State.Opening && code < 4000)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    close(unsupported = paired && state == State.Opening)
                }
            }
        )
        // close() may have run while newWebSocket was still constructing this same object (the handshake is
        // already running on OkHttp's worker threads); cancel then so the socket can't linger unobserved.
        if (state == State.Closed) ws?.cancel()
        // A slot still pairing after muxOpenMs is closed.
        if (timeouts.muxOpenMs > 0) idle.schedule({ if (state == State.Opening) close() }, timeouts.muxOpenMs, TimeUnit.MILLISECONDS)
    }

    /** Stalled in the pairing wait longer than muxOpenMs. */
    fun stale(now: Long = System.currentTimeMillis()) =
        state == State.Opening && timeouts.muxOpenMs > 0 && now - createdAt > timeouts.muxOpenMs

    /** Ждёт окончания хендшейка не дольше [timeoutMs]; true, если слот открыт. */
    fun awaitOpen(timeoutMs: Long): Boolean {
        opened.await(timeoutMs, TimeUnit.MILLISECONDS)
        // The state is returned, not the latch result, so a slot closed during the wait reports
        // false.
        return state == State.Open
    }

    /** Открыть новый поток в слоте (id идут с шагом 2). */
    @Throws(IOException::class)
    fun open(): Stream {
        if (state != State.Open) throw IOException("Туннель закрыт")
        // Ids start at 1 and step by 2, so every stream opened here has an odd id.
        val s = Stream(nextId.getAndAdd(2))
        streams[s.id] = s
        // If OPEN could not be queued, the entry is removed so close() and idle checks don't see a
        // stream the peer never heard of.
        if (!send(frame(OPEN, s.id))) {
            streams.remove(s.id)
            throw IOException("Туннель закрыт")
        }
        return s
    }

    /**
     * Закрыть слот, оборвать все потоки и известить [onGone]. Повторный вызов ничего не делает.
     * [unsupported] запоминается, только если слот ещё не открылся.
     */
    fun close(unsupported: Boolean = false) {
        // Only one caller gets past Closed. The teardown below runs outside the lock so onGone and
        // the stream wakeups don't hold it.
        synchronized(this) {
            if (state == State.Closed) return
            // A reason given after the slot opened is ignored. unsupported describes the handshake
            // only.
            if (state == State.Opening && unsupported) this.unsupported = true
            state = State.Closed
        }
        // This releases awaitOpen waiters. They then see Closed and return false.
        opened.countDown()
        for (s in streams.values) s.gone()
        streams.clear()
        ws?.cancel()
        onGone(this)
    }

    private fun send(frame: ByteString): Boolean {
        if (state != State.Open) return false
        // OkHttp's send returns false once the socket is closing or its outgoing queue is full.
        return ws?.send(frame) == true
    }

    private fun dispatch(bytes: ByteString) {
        // Anything shorter than the 5-byte header is dropped.
        if (bytes.size < 5) return
        val head = Buffer().write(bytes, 0, 5)
        val type = head.readByte().toInt()
        val id = head.readInt()
        // Any well-formed frame counts as heard, even one for an id no longer in the table.
        lastHeardAt = System.currentTimeMillis()
        silentStreams.set(0)
        val s = streams[id]
        if (s == null) {
            // A frame for a closed stream. OPEN is the only one owed an answer: the peer is
            // waiting for it.
            if (type == OPEN) send(frame(RESET, id))
            return
        }
        when (type) {
            DATA -> s.peerData(bytes.substring(5).toByteArray())
            END -> s.peerEnd()
            RESET -> s.peerReset()
            // WINDOW carries an unsigned 32-bit credit, so the mask keeps a grant of 0xFFFFFFFF at
            // 4294967295 instead of -1, which would shrink the window.
            WINDOW -> if (bytes.size >= 9) s.grant(Buffer().write(bytes, 5, 4).readInt().toLong() and 0xFFFFFFFFL)
        }
    }

    private fun forget(s: Stream) {
        // Only the removal that empties the table restarts the idle timer. A second forget of the
        // same stream removes nothing and schedules nothing.
        if (streams.remove(s.id) != null && streams.isEmpty()) {
            idleSince = System.currentTimeMillis()
            scheduleIdleCheck()
        }
    }

    // Closes the slot if it is still open and has had no streams for IDLE_MS.
    private fun scheduleIdleCheck() {
        idle.schedule({
            // idleSince is checked again because streams may have come and gone since this check
            // was scheduled. The extra 50 ms lets a check that fires on time see the full IDLE_MS.
            if (state == State.Open && streams.isEmpty() && System.currentTimeMillis() - idleSince >= IDLE_MS) close()
        }, IDLE_MS + 50, TimeUnit.MILLISECONDS)
    }

    inner class Stream(val id: Int) {
        private val lock = Object()
        private var credit = WINDOW_BYTES.toLong()
        private val inbound = LinkedBlockingQueue<ByteArray>()

        @Volatile
        private var reset = false

        @Volatile
        private var sentEnd = false

        @Volatile
        private var gotEnd = false

        @Volatile
        private var watched = false

        /**
         * Отправляет данные кадрами DATA не больше MAX_DATA, ожидая кредита окна; бросает
         * IOException, если поток сброшен или туннель закрыт.
         */
        fun write(b: ByteArray, off: Int, len: Int) {
            // The silence watch is armed once per stream, on its first write.
            if (!watched) {
                watched = true
                watchSilence()
            }
            var o = off
            var left = len
            while (left > 0) {
                val n: Int
                synchronized(lock) {
                    // The timed wait rechecks reset and state every second, so a writer still
                    // wakes when no notify comes.
                    while (credit <= 0 && !reset && state == State.Open)
                        lock.wait(1000)
                    if (reset || state != State.Open) throw IOException("Туннель закрыт")
                    // The chunk is the smallest of the credit, MAX_DATA and what is left: with
                    // 10000 bytes of credit and 100000 left it sends 10000, and with a full window
                    // it sends 65536.
                    n = minOf(credit, minOf(MAX_DATA.toLong(), left.toLong())).toInt()
                    credit -= n
                }
                // One coupler WebSocket carries every stream: wait while its outgoing queue is over the limit.
                while ((ws?.queueSize() ?: 0L) > QUEUE_LIMIT && state == State.Open && !reset) Thread.sleep(5)
                // Reset is rechecked after the queue wait, since the stream may have been dropped
                // while sleeping.
                if (reset || !send(frame(DATA, id, b, o, n))) throw IOException("Туннель закрыт")
                o += n
                left -= n
            }
        }

        fun end() {
            if (sentEnd || reset) return
            sentEnd = true
            send(frame(END, id))
            // Both sides ended: the peer never speaks on this id again, so it leaves the table now. A
            // one-sided END keeps the stream listening to its reply.
            if (gotEnd) forget(this)
        }

        // null — the peer closed its side; an exception — RESET or the tunnel is gone.
        @Throws(IOException::class, InterruptedException::class)
        fun take(): ByteArray? {
            val b = inbound.take()
            // The markers are compared by reference, so an empty DATA payload is a separate array
            // and is never taken as END or loss.
            if (b === END_MARK) return null
            if (b === GONE_MARK) throw IOException("Соединение в туннеле сброшено")
            return b
        }

        /** Данные переданы во внешний сокет — возвращает кредит кадром WINDOW. */
        fun consumed(bytes: Int) {
            // The credit is sent as a 4-byte big-endian count.
            if (!reset) send(frame(WINDOW, id, Buffer().writeInt(bytes).readByteArray()))
        }

        /** Drop the stream on our side and send RESET unless both sides have already ended. */
        fun abort() {
            if (reset) return
            reset = true
            // RESET is skipped only when END went both ways, since the peer has already dropped
            // the id.
            if (!sentEnd || !gotEnd) send(frame(RESET, id))
            gone()
            forget(this)
        }

        // After silentStreamMs, if no frame has been heard since the first write, counts a silent stream;
        // once silentStreams such streams pile up with nothing heard, the tunnel is closed.
        private fun watchSilence() {
            val ms = timeouts.silentStreamMs
            if (ms <= 0) return
            val since = System.currentTimeMillis()
            idle.schedule({
                // A stream counts as silent only if nothing at all was heard since its first
                // write.
                if (state == State.Open && lastHeardAt < since && silentStreams.incrementAndGet() >= timeouts.silentStreams) close()
            }, ms, TimeUnit.MILLISECONDS)
        }

        // --- входящие кадры

        internal fun peerData(bytes: ByteArray) {
            // Data after the peer's END is dropped.
            if (!gotEnd) inbound.add(bytes)
        }

        internal fun peerEnd() {
            gotEnd = true
            inbound.add(END_MARK)
            // A two-sided end is the last thing that can happen on this id: it leaves the table here,
            // or a stream the pair isn't using would sit in it until the slot's death.
            if (sentEnd) forget(this)
        }

        internal fun peerReset() {
            reset = true
            gone()
            forget(this)
        }

        internal fun grant(bytes: Long) {
            synchronized(lock) {
                credit += bytes
                lock.notifyAll()
            }
        }

        internal fun gone() {
            reset = true
            // GONE_MARK is queued even after END_MARK. A reader still draining sees the end first.
            inbound.add(GONE_MARK)
            // Wake a writer waiting for credit so it notices the reset.
            synchronized(lock) { lock.notifyAll() }
        }

        // --- дуплекс одного TCP-соединения

        /** Накачать [local] в поток и из потока — обратно, пока обе стороны live. */
        fun carry(local: Socket) {
            // There are two directions. The socket is closed only after both finish normally.
            val left = AtomicInteger(2)
            thread(name = "tunnel-mux-$id", isDaemon = true) {
                try {
                    val out = local.getOutputStream()
                    while (true) {
                        val b = take() ?: break // peer closed its side
                        out.write(b)
                        out.flush()
                        // Credit goes back only after the bytes reach the local socket, so a slow
                        // local reader stalls the peer's writer.
                        consumed(b.size)
                    }
                    // This half-closes the local socket so its reader sees EOF while our upload
                    // may still run.
                    runCatching { local.shutdownOutput() }
                    carryDone(left, local)
                } catch (e: Exception) {
                    abort()
                    runCatching { local.close() }
                }
            }
            try {
                val input = local.getInputStream()
                val buf = ByteArray(16384)
                while (true) {

                    val n = input.read(buf)

                    if (n < 0) break // caller half-closed: its EOF is ours to relay
                    write(buf, 0, n)
                }
                // A local EOF is relayed as END. The reply direction keeps running.
                end()
                carryDone(left, local)
            } catch (e: Exception) {
                abort()
                runCatching { local.close() }
            }
        }

        private fun carryDone(left: AtomicInteger, local: Socket) {
            if (left.decrementAndGet() == 0) runCatching { local.close() }
        }
    }
}
