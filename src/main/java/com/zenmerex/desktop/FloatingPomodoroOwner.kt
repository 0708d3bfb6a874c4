package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.pomodoro.Pomodoro
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import java.net.InetAddress
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Runs the computer's pomodoro timer and takes pomodoro requests that arrive
 * in chat sessions.
 */
class FloatingPomodoroOwner(
    private val client: HappierClient,
    /** The timer itself. */
    val pomodoro: FloatingPomodoro,
    private val tell: (String) -> Unit,
    private val scope: CoroutineScope,
    /** Rings for a finished work; false means nothing rang and a toast is shown instead. */
    private val ring: (PomodoroRun, Int) -> Boolean = { _, _ -> false },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val rows: suspend (String, Long) -> List<RawMessage> = { chat, seq ->
        client.fetchRows(chat, before = seq + 1, limit = ROWS).first
    },
    private val send: suspend (String, String, Map<String, JsonElement>, String) -> Unit =
        { chat, text, meta, localId -> client.enqueue(chat, text, Delivery.Send, meta = meta, localId = localId) },
    private val updatePlan: (String, (PlanItem?) -> PlanItem?) -> Unit = { id, change ->
        client.plans.updateSoon(id, scope, change)
    },
    private val planTitle: (String) -> String? = { id -> client.plans.items.value[id]?.item?.title },
    /** Pause before taking fresh requests; zero skips it. */
    private val spreadMs: Long = defaultSpread()
) {
    // seen holds the last seq looked at per chat and busy the chats with a look in flight. The
    // launched coroutine changes both only after switching to Dispatchers.Main.
    private val seen = HashMap<String, Long>()
    private val busy = HashSet<String>()

    /**
     * The computer's own timer, then every session's requests.
     */
    fun refresh(chats: Collection<String>) {
        for (e in pomodoro.tick()) {
            // An event that ended too long ago neither rings nor posts chat lines.
            val late = now() - e.run.endsAt > LATE_MS
            when (e) {
                is FloatingPomodoro.Event.WorkDone -> {
                    val run = e.run
                    run.task?.let { record(it, run) }   // recorded even when late
                    // Keyed by the chat request id, or by the start time for a run started here.
                    client.notePomodoro((run.request ?: run.startedAt.toString()), run.endsAt)
                    if (!late) {
                        if (!ring(run, e.count)) tell(
                            "Помидор готов — ${Pomodoro.tomatoes(e.count)} за сегодня. " +
                                "Перерыв ${Pomodoro.minutes(run.rest)}: встаньте, подвигайтесь."
                        )
                        line(run, "work_done", "Помодоро: работа ${Pomodoro.minutes(run.work)} закончилась — " +
                            "${Pomodoro.tomatoes(e.count)} за сегодня" +
                            (run.label?.let { " · «$it»" } ?: "") + ". Перерыв ${Pomodoro.minutes(run.rest)}.")
                    }
                }
                is FloatingPomodoro.Event.BreakDone -> {
                    if (!late) tell(
                        "Перерыв закончился. Новый помидор — в меню карточки помощника."
                    )
                }
            }
        }
        chats.forEach(::look)
    }

    /** Start a pomodoro right here. `task` — what was dragged in. */
    fun start(task: PlanItem? = null) {
        pomodoro.start(task = task?.id, label = task?.title)
    }

    fun stop() {
        pomodoro.stop()
    }

    /** Skip the break. */
    fun skipBreak() {
        pomodoro.skipBreak()
    }

    /** "Повторить" both after the work (the next tomato) and after the break (one more). */
    fun again(run: PomodoroRun) {
        // A break still running is ended before the next run starts.
        pomodoro.skipBreak()
        pomodoro.start(run.work, run.rest, run.task, run.label)
    }

    private fun look(chat: String) {
        val s = client.sessions.value[chat] ?: return
        val got = seen[chat]
        if (got != null && s.seq <= got) return            // nothing new in this session
        if (!busy.add(chat)) return                        // the previous look is still working
        // Recorded before the fetch, so refreshes during the fetch skip this seq. A failed look
        // removes it again so the next refresh retries.
        seen[chat] = s.seq
        // The first look at a session that has been quiet for over an hour
        // does not answer its history.
        if (got == null && now() - s.updatedAt > 3_600_000L) {
            // No coroutine is launched on this path, so the chat must be released here.
            busy.remove(chat)
            return
        }
        scope.launch {
            try {
                try {
                    // Rows are read at the seq seen before launching, and the same seq is used for
                    // the second read.
                    val with = rows(chat, s.seq)
                    // Pause only when some open, in-date request is not handled here yet.
                    val waiting = with.mapNotNull(Pomodoro::parse).filter {
                            !Pomodoro.answered(with).contains(it.id) && now() <= it.deadline
                        }
                    // handled is read on the Main thread, like take.
                    val fresh = withContext(Dispatchers.Main) { waiting.any { !pomodoro.handled(it.id) } }
                    val latest = if (fresh && spreadMs > 0) {
                        // Give another computer time to answer first, then read the rows again.
                        delay(spreadMs)
                        rows(chat, s.seq)
                    } else with
                    // Taken from the rows read after the pause, so an answer another computer
                    // posted meanwhile marks its request as stale.
                    val stale = Pomodoro.answered(latest)
                    // The batch is taken on the Main thread, in order of seq.
                    val requests = latest.mapNotNull(Pomodoro::parse).sortedBy { it.seq }
                    withContext(Dispatchers.Main) {
                        requests.forEach { take(chat, it, stale) }
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown, so a cancelled look is neither logged nor has its
                    // seq forgotten.
                    if (e is CancellationException) throw e
                    AppLog.w("Pomodoro", "look $chat", e)
                    // A network failure must not silence the session forever.
                    withContext(NonCancellable + Dispatchers.Main) { seen.remove(chat) }
                }
            } finally {
                // Even a failed or cancelled look gives the session back.
                withContext(NonCancellable + Dispatchers.Main) { busy.remove(chat) }
            }
        }
    }

    /** Main thread. */
    private fun take(chat: String, r: Pomodoro.Request, stale: Set<String>) {
        // Marked before the stale and deadline checks, so a request is judged once, even when it
        // is then skipped.
        if (pomodoro.handled(r.id)) return                 // one tap — one action
        pomodoro.markHandled(r.id)
        // Already answered by another computer.
        if (r.id in stale) {
            AppLog.i("Pomodoro", "${r.id}: taken by another computer")
            return
        }
        // Past its deadline: left unanswered.
        if (now() > r.deadline) {
            AppLog.i("Pomodoro", "${r.id}: too late (${(now() - r.createdAt) / 1_000} s)")
            return
        }
        when (val a = r.action) {
            is Pomodoro.Action.Start -> {
                // An explicit label wins over the plan item's title.
                val label = a.label ?: a.task?.let(planTitle)
                val run = pomodoro.start(a.work, a.rest, a.task, label, chat, r.id)
                tell(
                    "Помодоро начат: ${Pomodoro.minutes(run.work)} работы, " +
                        "потом ${Pomodoro.minutes(run.rest)} перерыва."
                )
                line(run, "started", "Помодоро: начат на компьютере — " +
                    "${Pomodoro.minutes(run.work)} работы, потом ${Pomodoro.minutes(run.rest)} перерыва" +
                    (label?.let { " · «$it»" } ?: "") + ".")
            }
            Pomodoro.Action.Stop -> {
                val run = pomodoro.stop()
                send(chat, r.id, "stopped",
                    if (run == null) "Помодоро: на компьютере сейчас не идёт." else "Помодоро: остановлен на компьютере.")
            }
        }
    }

    /** Tells the chat where the request came from what happened. */
    private fun line(run: PomodoroRun, status: String, text: String) {
        val chat = run.chat ?: return
        val id = run.request ?: return
        send(chat, id, status, text)
    }

    private fun send(chat: String, id: String, status: String, text: String) {
        scope.launch {
            // The local id depends only on request and status, so every send for one request and
            // status carries the same id, e.g. "zenmerex-pomodoro-r1-started".
            runCatching { send(chat, text, Pomodoro.lineMeta(id, status), "zenmerex-pomodoro-$id-$status") }
                .onFailure { if (it !is CancellationException) AppLog.w("Pomodoro", "line to $chat", it) }
        }
    }

    /** Appends the finished tomato to the task's text, once. */
    private fun record(task: String, run: PomodoroRun) {
        val zone = zone()
        val day = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))
        val time = DateTimeFormatter.ofPattern("HH:mm")
        val from = Instant.ofEpochMilli(run.startedAt).atZone(zone)
        val till = Instant.ofEpochMilli(run.endsAt).atZone(zone)
        val tomato = "🍅 ${from.format(day)}, ${from.format(time)}–${till.format(time)}"
        // Null is returned for a missing or archived item, or one whose text already has this
        // exact line. That keeps a rerecorded run from being appended twice. Trailing whitespace
        // is trimmed first, and empty text gets only the tomato line.
        updatePlan(task) { item ->
            if (item == null || item.archived || tomato in item.text.orEmpty().lines()) null
            else item.copy(text = listOfNotNull(item.text?.trimEnd()?.takeIf(String::isNotEmpty), tomato)
                .joinToString("\n"))
        }
    }

    companion object {
        private const val ROWS = 60

        /** A per-machine pause from 500 ms up to just under 3 s, derived from the host and user name. */
        fun defaultSpread(): Long {
            val id = runCatching {
                InetAddress.getLocalHost().hostName + "/" + System.getProperty("user.name")
            }.getOrDefault("")
            // floorMod keeps a negative hash in 0..2499, e.g. a hash of -1 gives 2499 and a pause
            // of 2999 ms. If the lookup fails, every such machine gets the same pause.
            return 500L + Math.floorMod(id.hashCode(), 2_500)
        }

        /**
         * Two minutes: an event that ended longer ago than this neither rings
         * nor posts chat lines.
         */
        const val LATE_MS = 120_000L
    }
}
