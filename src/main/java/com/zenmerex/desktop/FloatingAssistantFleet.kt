/*
 * Keeps one floating desktop window per selected assistant and reconciles them with preferences,
 * sessions and calls every 500 ms. refresh() is the central pass: it resolves the selected keys,
 * closes windows that are no longer retained, creates missing ones, and then hands hotkeys, dock
 * layout, the input counter, pomodoro and local hints to the primary or active window. The windows
 * map and the per-window use flags are shared by all methods, and the use flags are folded into a
 * single onUse signal. Public entry points check closed and current() before acting. After close()
 * every refresh is a no-op.
 */
package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.pomodoro.Pomodoro
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.assistants.PresenceLine
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.LiveTalks
import com.zenmerex.app.ui.files.RemoteFiles
import javax.swing.Timer
import kotlinx.coroutines.cancel

/**
 * Набор всплывающих окон помощников рабочего стола: по одному окну на каждого выбранного помощника.
 */
class FloatingAssistantFleet(
    private val client: HappierClient,
    private val registry: ChatRegistry,
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
    private val account: String,
    private val current: () -> Boolean,
    private val unlocked: () -> Boolean,
    private val onOpenChat: (String) -> Unit,
    private val onUnlock: () -> Unit,
    private val onUse: (Boolean) -> Unit,
    private val onOpenProfile: (String) -> Unit = onOpenChat,
    private val remoteFiles: RemoteFiles? = null,
) : AutoCloseable {
    private val cloudAccount = FloatingCloudIdentity.accountOf(client.creds)
    private val noticeAccount = Accounts.idOf(client.creds)
    /**
     * Insertion order matters: activeKey falls back to the oldest window, and arrange hands out
     * dock sides in this order.
     */
    private val windows = LinkedHashMap<String, FloatingAssistantWindow>()
    /**
     * Last value each window reported through its own onUse, keyed by window; the fleet reports
     * true while any entry is true.
     */
    private val uses = mutableMapOf<String, Boolean>()
    /**
     * Set once by close(); refresh, restore, summon and the hotkey callbacks all stop on it.
     */
    private var closed = false
    private var hotkey: FloatingAssistantHotkey? = null
    private var recordHotkey: FloatingAssistantHotkey? = null
    /**
     * Encoded chords registered last, so syncHotkeys re-creates a hotkey only when the preference
     * changes. openChord stores "off" for a disabled chord, so that the first sync differs from
     * the initial null.
     */
    private var recordChord: String? = null
    private var openChord: String? = null
    /**
     * Watches the record key after the record hotkey starts a recording, so that releasing the key
     * finishes it.
     */
    private var held: FloatingKeyHold? = null
    private val hints = FloatingLocalHints()
    /**
     * SupervisorJob keeps one failed pomodoro coroutine from cancelling the others; close()
     * cancels the whole scope.
     */
    private val pomodoroScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main
    )
    /**
     * Pomodoro text goes to the main window, and the end of a run is handled by pomodoroDone.
     */
    private val pomodoro = FloatingPomodoroOwner(
        client = client,
        pomodoro = desktopPrefs.pomodoro(account),
        tell = { text -> mainWindow()?.tellPomodoro(text) },
        scope = pomodoroScope,
        ring = ::pomodoroDone,
    )
    /**
     * The Swing timer fires on the event thread, so refresh and the window code run there without
     * extra locking.
     */
    private val timer = Timer(500) { refresh() }
    /**
     * Counting is permitted only while the fleet could be visible. Outside Windows it reports a
     * status and returns a no-op closeable, so the owner always has something to close.
     */
    private val inputCounter = FloatingInputCounterOwner(
        counters = desktopPrefs.inputCounters,
        account = noticeAccount,
        permitted = { current() && unlocked() && desktopPrefs.floatingEnabled && !desktopPrefs.floatingClosed },
        start = { count, status ->
            if (PlatformInfo.isWindows) WindowsInputCounter(count, status)
            else {
                // Status text, in Russian: the counter is available only on Windows.
                status("Счётчик доступен только в Windows.")
                AutoCloseable { }
            }
        },
    )

    /**
     * The init block comes after every property it touches (pomodoro, timer, inputCounter). Moving
     * it above them would run refresh on uninitialized fields.
     */
    init {
        // Runs one pass immediately so windows appear before the first timer tick.
        refresh()
        timer.start()
    }

    private fun assistants(): List<Assistants.Assistant> = Assistants.list(
        sessions = client.sessions.value.values,
        settings = client.accountSettings.value,
    )

    /**
     * Saved last-active key if it still has a window, otherwise the first window key, or null when
     * there are none.
     */
    private fun activeKey(): String? =
        desktopPrefs.floatingLastActive(account)?.takeIf(windows::containsKey) ?: windows.keys.firstOrNull()

    private fun active(): FloatingAssistantWindow? = activeKey()?.let(windows::get)

    /**
     * The primary is picked among the open windows, preferring the saved main assistant.
     */
    private fun mainWindow(): FloatingAssistantWindow? =
        FloatingCounterPresentation.primary(windows.keys.toList(), desktopPrefs.floatingAssistant(account))
            ?.let(windows::get)

    /** Ключи выбранных помощников с учётом сохранённого выбора и главного помощника. */
    private fun selected(available: List<Assistants.Assistant>): List<String> =
        FloatingAvatarSelection.resolve(
            available = available.map { Assistants.avatarKey(it.session.machineId, it.slug) },
            selected = desktopPrefs.floatingSelected(account),
            primary = desktopPrefs.floatingAssistant(account),
        )

    /** Поднимает только уже открытое окно выбранного помощника, не создавая новых и не показывая скрытых. */
    fun raiseExisting(key: String): Boolean = !closed && current() && unlocked() &&
        desktopPrefs.floatingEnabled && !desktopPrefs.floatingClosed && key in selected(assistants()) &&
            windows[key]?.raisePair() ?: false

    /**
     * showFloating clears the hidden state first; refresh then creates the windows, so active()
     * can find one to open.
     */
    fun restore() {
        if (!current() || closed) return
        desktopPrefs.showFloating()
        refresh()
        active()?.open()
    }

    /**
     * refresh runs first so that a key that was just selected already has a window to raise.
     */
    fun summon(key: String) {
        if (!current() || closed) return
        refresh()
        windows[key]?.raisePair()
    }

    /**
     * Prefers the active window and falls back to the first window, in insertion order, that shows
     * a session.
     */
    fun visibleSessionId(): String? = active()?.visibleSessionId()
        ?: windows.values.firstNotNullOfOrNull { it.visibleSessionId() }

    fun isSessionVisible(id: String): Boolean =
        windows.values.any { it.visibleSessionId() == id }

    /**
     * True only when a window shows that session and raisePair reports success.
     */
    fun raiseShowing(id: String): Boolean =
        !closed && current() && unlocked() &&
            windows.values.firstOrNull { it.visibleSessionId() == id }?.raisePair() == true

    /**
     * key holds the list of selected keys. A work notice that LiveTalks turns into a call is rung
     * through the main window first, and refresh then lets arrange route the incoming call.
     */
    fun offer(message: TrayMessage): Boolean {
        val key = selected(assistants())
        val work = message.workNotice
        val call = work?.let { LiveTalks.callOf(it) }
        if (call != null && !closed && current() && unlocked() && mainWindow()?.canPresent() == true &&
            LiveTalks.ring(call, prefs)
        ) {
            refresh()
            return true
        }
        // Otherwise the message goes to the first selected window whose primary session matches. A
        // work notice must also belong to this account and window; with no match the method
        // returns false.
        val target = windows.entries.firstOrNull { (windowKey, window) ->
            windowKey in key && window.state.primary()?.session?.id == message.sessionId &&
                (work == null || work.belongsTo(noticeAccount, windowKey, message.sessionId))
        }?.value ?: return false
        // note() is called before offer() whatever offer returns.
        target.note(message)
        return target.offer(message)
    }

    /** Сообщает о конце помидора в главном окне: строкой во время разговора, иначе звонком. */
    private fun pomodoroDone(run: PomodoroRun, count: Int): Boolean {
        // Without a main window that can present, false is returned and nothing is shown.
        val main = mainWindow()?.takeIf(FloatingAssistantWindow::canPresent) ?: return false
        val work = Pomodoro.minutes(run.work)
        val rest = Pomodoro.minutes(run.rest)
        // During a conversation a two-minute line (120_000 ms) offers a break or another run; the
        // second button restarts the same run through pomodoro.again.
        if (main.state.talking()) {
            val text = "$work! Перерыв $rest?"
            main.showLine(
                next = PresenceLine(
                    "Помодоро",
                    text,
                    listOf(
                        "Перерыв" to { main.showLine(null) },
                        "Ещё ${run.work}" to { pomodoro.again(run); main.showLine(null) },
                    ),
                ),
                ms = 120_000L,
            )
            return true
        }
        // The call path needs the main window's session; refresh follows only when ringing
        // succeeded, so arrange can place the call.
        val sid = main.state.primary()?.session?.id ?: return false
        return LiveTalks.ring(
            PresenceCall(
                sessionId = sid,
                reason = "помодоро: $work позади — ${Pomodoro.tomatoes(count)} за сегодня. Перерыв $rest?",
                at = System.currentTimeMillis(),
            ),
            prefs,
        ).also { ringed -> if (ringed) refresh() }
    }

    /** Горячая клавиша записи: открывает окно помощника, выбранного для записи. */
    private fun record() {
        // The hotkey is ignored while locked, while the fleet is disabled, or while the windows
        // are hidden.
        if (!current() || !unlocked() || !desktopPrefs.floatingEnabled ||
            FloatingAssistantWindows.hidden(desktopPrefs)
        ) return
        // A window that is already recording wins over the configured target, so the hotkey acts
        // on that recording.
        val interrupted = windows.entries.firstOrNull { it.value.state.recording() }?.key
        val explicit = desktopPrefs.floatingRecordTarget(account)
        val target = FloatingAvatarSelection.recordingTarget(
            recording = interrupted,
            explicit = explicit,
            last = activeKey(),
            available = windows.keys.toList(),
        )?.let(windows::get)
        if (target == null) {
            // Назначенный для записи помощник недоступен: показываем объяснение в активном окне.
            active()?.apply {
                open()
                state.explain("Выбранный для записи ассистент недоступен. Выберите другого в настройках помощника.")
            }
            return
        }
        desktopPrefs.showFloating()
        // The primary microphone is requested only for a fresh recording with an explicitly
        // configured target.
        target.open(mic = true, primaryMic = interrupted == null && explicit != null)
        // Any previous hold watcher is dropped, so at most one is alive.
        held?.close()
        held = null
        val hold = desktopPrefs.floatingRecordChord()
        // Push-to-talk: only a recording just started by this call gets a watcher. On release it
        // finishes the recording if the fleet is still open and the window is still recording.
        if (interrupted == null && target.state.recording() && hold != null) {
            held = FloatingKeyHold(hold.key) { released ->
                held = null
                if (released && !closed && target.state.recording()) target.state.finishRecording(true)
            }
        }
    }

    private fun syncHotkeys(allowed: Boolean) {
        // Outside Windows no global hotkeys are registered, but the disallowed branch below still
        // tears down any that exist.
        if (allowed && !PlatformInfo.isWindows) return
        // Recordings are paused and both hotkeys, the chords and the hold watcher are released.
        // The availability flags go back to null until a new registration reports through onReady.
        if (!allowed) {
            windows.values.forEach { if (it.state.recording()) it.state.pause() }
            hotkey?.close()
            hotkey = null
            openChord = null
            recordHotkey?.close()
            recordHotkey = null
            recordChord = null
            held?.close()
            held = null
            desktopPrefs.floatingHotkeyAvailable.value = null
            desktopPrefs.floatingRecordHotkeyAvailable.value = null
            return
        }
        val open = desktopPrefs.floatingOpenChord()
        // Example: a chord switched from set to off gives "off" here; the old hotkey is closed,
        // openChord becomes "off" and hotkey stays null.
        if (openChord != (open?.encoded ?: "off")) {
            hotkey?.close()
            hotkey = null
            desktopPrefs.floatingHotkeyAvailable.value = null
            openChord = open?.encoded ?: "off"
            // Each hotkey gets its own registration id, so the open and record hotkeys do not
            // collide.
            hotkey = open?.let { FloatingAssistantHotkey(
                onOpen = ::restore,
                onReady = { desktopPrefs.floatingHotkeyAvailable.value = it },
                chord = it,
                id = 0x640,
            ) }
        }
        val requested = desktopPrefs.floatingRecordChord()
        // Changing the record chord pauses running recordings before the old hotkey is released.
        if (recordChord != requested?.encoded) {
            windows.values.forEach { if (it.state.recording()) it.state.pause() }
            recordHotkey?.close()
            recordHotkey = null
            recordChord = requested?.encoded
            desktopPrefs.floatingRecordHotkeyAvailable.value = null
            recordHotkey = requested?.let {
                FloatingAssistantHotkey(
                    onOpen = ::record,
                    onReady = { desktopPrefs.floatingRecordHotkeyAvailable.value = it },
                    chord = it,
                    id = 0x641,
                )
            }
        }
    }

    fun refresh() {
        if (closed) return
        val available = assistants()
        val keys = selected(available)
        // First run: with no saved selection and no main assistant, the first available key is
        // stored as the main one.
        if (desktopPrefs.floatingSelected(account) == null &&
            desktopPrefs.floatingAssistant(account) == null && keys.isNotEmpty()
        ) desktopPrefs.setFloatingAssistant(account, keys.first())
        val visible = current() && unlocked() && desktopPrefs.floatingEnabled &&
            !FloatingAssistantWindows.hidden(desktopPrefs)
        // Windows that are recording are passed in alongside the selected keys. Every window
        // outside the retained set is closed, and its use flag is dropped.
        val retained = FloatingAvatarSelection.retained(keys, windows.filterValues { it.state.recording() }.keys, visible && !desktopPrefs.floatingClosed)
        windows.keys.filterNot(retained::contains).forEach {
            windows.remove(it)?.close()
            uses.remove(it)
        }
        // Each new window reports use into uses and re-sends the combined flag. Choosing an
        // assistant makes it the main one, adds it to an explicit selection if one exists, marks
        // it last active, creates its window through refresh and opens it.
        keys.filterNot(windows::containsKey).forEach { key -> windows[key] = FloatingAssistantWindow(
            client = client,
            registry = registry,
            prefs = prefs,
            desktopPrefs = desktopPrefs,
            account = account,
            current = current,
            unlocked = unlocked,
            onOpenChat = onOpenChat,
            onUnlock = onUnlock,
            onUse = {
                uses[key] = it
                onUse(uses.values.any { value -> value })
            },
            onOpenProfile = onOpenProfile,
            remoteFiles = remoteFiles,
            managed = true,
            initialKey = key,
            onActivate = { desktopPrefs.setFloatingLastActive(account, key) },
            onChoose = { assistant ->
                val next = Assistants.avatarKey(assistant.session.machineId, assistant.slug)
                desktopPrefs.setFloatingAssistant(account, next)
                desktopPrefs.floatingSelected(account)?.let { list ->
                    if (next !in list) desktopPrefs.setFloatingSelected(account, list + next)
                }
                desktopPrefs.setFloatingLastActive(account, next)
                refresh()
                windows[next]?.open()
            },
        ) }
        // Look is the avatar, or "letter:" plus the first letter of the name. For example, "Ann"
        // and "Alex" without avatars both give "letter:A".
        val looks = windows.mapValues { (_, window) ->
            window.state.primary()?.let { it.avatar ?: "letter:${it.name.take(1).uppercase()}" }
        }
        // Windows that share a look show their names so they can be told apart; in the example
        // above both windows show names.
        windows.forEach { (key, window) ->
            val shared = looks[key]?.let { look -> looks.values.count { it == look } > 1 } ?: false
            window.showName(shared)
        }
        // Hotkeys live only while the fleet is visible, not while hotkeys are being edited, and
        // not with zero windows.
        syncHotkeys(allowed = visible && !desktopPrefs.floatingHotkeyEditing && windows.isNotEmpty())
        val areas = FloatingAssistantPlacement.screenAreas()
        val collapsed = arrange(keys)
        // Every window is collapsed when the fleet is not visible, otherwise only the keys arrange
        // collapsed.
        windows.forEach { (window, surface) -> surface.refresh(!visible || window in collapsed, areas) }
        val counterAllowed = visible && !desktopPrefs.floatingClosed &&
            windows.values.any { it.canPresent() }
        inputCounter.refresh(counterAllowed)
        val snapshot = desktopPrefs.inputCounters.snapshot(noticeAccount)
        val primary = FloatingCounterPresentation.primary(
            keys = keys,
            preferred = desktopPrefs.floatingAssistant(account),
        )
        // The counter snapshot reaches only the primary window, and only when it is enabled, has
        // visible metrics and reports no issue.
        windows.forEach { (key, window) ->
            window.showInputCounter(
                snapshot.takeIf {
                    it.enabled && it.hasVisibleMetrics && it.issue == null && key == primary
                },
            )
        }
        val activity = snapshot.takeIf { it.enabled && it.issue == null && desktopPrefs.floatingTypingReaction }
        // Example: 40 mouse events and 60 key presses in the totals give 100, passed to the
        // primary window; all other windows get null.
        val event = activity?.let { it.total.mouse + it.total.keys }
        windows.forEach { (key, window) -> window.feelTyping(event.takeIf { key == primary }) }
        windows.forEach { (key, window) -> window.showPomodoro(pomodoro.takeIf { key == primary }) }
        // Pomodoro follows the sessions of all windows, or none while the fleet is hidden or
        // closed.
        pomodoro.refresh(
            if (!visible || desktopPrefs.floatingClosed) emptyList()
            else windows.values.mapNotNull { it.state.primary()?.session?.id },
        )
        val cloud = desktopPrefs.cloudLibrary.state.value
        // Cloud hints are tied to the active key, and only if that key is still selected. Without
        // it the library is an empty collection.
        val cloudKey = activeKey()?.takeIf(keys::contains)
        val session = cloudKey?.let { FloatingCloudIdentity(cloudAccount, it) }
        val library = session?.let(cloud::collection) ?: FloatingCloudCollection()
        val hintsVisible = desktopPrefs.floatingLocalHints && cloud.issue == null
        val hintsAvailable = hintsVisible && visible && !desktopPrefs.floatingClosed &&
            session != null && library.config.enabled
        // A window busy with local voice suppresses cloud and hints in every window.
        val voiceBusy = hintsAvailable && windows.values.any { it.localVoiceBusy() }
        windows.forEach { (key, window) -> window.refreshLocalCloud(hintsAvailable && !voiceBusy && key == cloudKey) }
        // tick returns a hint only when one is due, and the hint is shown in the active window.
        hints.tick(
            now = System.currentTimeMillis(),
            enabled = hintsVisible,
            key = session,
            collection = library,
            allowed = { hintsAvailable && !voiceBusy && active()?.localHintAvailable() == true },
        )?.let { hint -> active()?.showLocalHint(hint) }
        // Re-reported on every pass, so the outer flag stays current even when no window changed.
        onUse(uses.values.any { it })
    }

    /**
     * The primary window is never docked. With the news option off, every window is undocked and
     * none is collapsed.
     */
    private fun arrange(keys: List<String>): Set<String> {
        val primaryKey = FloatingCounterPresentation.primary(keys, desktopPrefs.floatingAssistant(account))
        val primary = primaryKey?.let(windows::get)
        val call = registry.talks.current.value
        val callSid = call?.sessionId
        val others = prefs.presenceOthersWithNews()
        // News is read from the primary window's attention map, and only when there is more than
        // one window.
        val attention = if (others && windows.size > 1) primary?.state?.attention() ?: emptyMap() else emptyMap()
        val anchor = primary?.faceBounds()
        val collapsed = mutableSetOf<String>()
        var side = 0
        windows.forEach { (key, window) ->
            if (key == primaryKey || !others) {
                window.dock(null)
                return@forEach
            }
            val session = window.state.primary()?.session?.id
            // The session in the current call does not count as news, since the call already shows
            // it.
            val hasNews = session?.let { attention[it] != null && it != callSid } == true
            if (!hasNews) window.forget()
            // Expanded or recording windows are neither docked nor collapsed. Example: with A as
            // primary, B with news and C without, B docks beside A on side 0 and C collapses.
            if (!window.state.expanded && !window.state.recording()) {
                if (hasNews) window.dock(anchor, side++) else collapsed += key
            }
        }
        // Текущий разговор показывается гостем в главном окне, только если его сессия не видна в другом окне.
        val shown = windows.filterKeys { it !in collapsed }.values
            .mapNotNull { it.state.primary()?.session?.id }.toSet()
        windows.values.forEach {
            // Identity comparison: only the primary window object can host the call as a guest.
            val owner = it === primary && callSid != null && callSid !in shown
            it.state.guestTalk = if (owner) callSid else null
        }
        // Входящий звонок получает видимое окно его сессии, иначе главное окно.
        val pending = LiveTalks.incoming.value
        val caller = pending?.let { call -> windows.filterKeys { it !in collapsed }.values
            .firstOrNull { it.state.primary()?.session?.id == call.sessionId } ?: primary }
        // Every other window gets its call cleared, so at most one holds the pending call.
        windows.values.forEach { it.state.call = if (it === caller) pending else null }
        return collapsed
    }

    override fun close() {
        // Idempotent. The timer stops first, so no refresh runs while hotkeys, the pomodoro scope,
        // the counter and the windows are released.
        if (closed) return
        closed = true
        timer.stop()
        hotkey?.close()
        recordHotkey?.close()
        held?.close()
        pomodoroScope.cancel()
        inputCounter.close()
        windows.values.forEach { it.close() }
        windows.clear()
        uses.clear()
        desktopPrefs.floatingHotkeyAvailable.value = null
        desktopPrefs.floatingRecordHotkeyAvailable.value = null
        // The outer use flag is forced to false because the windows that reported use are gone.
        onUse(false)
    }

    companion object {
        /**
         * Adds key to the saved selection when one exists. Without one, it computes the assistant
         * that would be shown: if there is none, key becomes the main assistant; if another
         * assistant is shown, the selection becomes that one plus key. Example: with X shown and
         * key Y, the selection becomes [X, Y].
         */
        fun choose(prefs: DesktopPrefs, account: String, key: String, available: List<String>) {
            val selected = prefs.floatingSelected(account)
            if (selected != null) {
                if (key !in selected) prefs.setFloatingSelected(account, selected + key)
            } else {
                val shown = FloatingAvatarSelection.resolve(available, null, prefs.floatingAssistant(account))
                    .firstOrNull()
                if (shown == null) {
                    prefs.setFloatingAssistant(account, key)
                } else if (shown != key) {
                    prefs.setFloatingSelected(account, listOf(shown, key))
                }
            }
            // key is always marked last active and the fleet is un-hidden, so the next refresh
            // opens its window.
            prefs.setFloatingLastActive(account, key)
            prefs.showFloating()
        }
    }
}
