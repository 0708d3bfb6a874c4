package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.PrefStore
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.QuietNight
import com.zenmerex.app.core.crypto.HJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The desktop app's private settings. All of them live in the [PrefStore]; a few
 * floating-window settings are backed by the shared [AppPrefs] once it is handed over.
 */
class DesktopPrefs(
    private val store: PrefStore,
    // The floating-window LLM library. Injected; defaults to an in-memory library, so a
    // bare DesktopPrefs(store) still works.
    val cloudLibrary: FloatingCloudLibrary = FloatingCloudLibrary.memory(),
    // The shared per-home settings. Once set, it is the value source for the settings it
    // backs; while null, those settings keep the legacy desktop-prefs value.
    var shared: AppPrefs? = null,
) {
    /** Floating-window input-counter accumulator (see [FloatingInputCounters]). */
    internal val inputCounters by lazy { FloatingInputCounters(store) }

    /** One floating pomodoro timer per account, created on demand and kept for the
     *  session. */
    private val pomodoros = mutableMapOf<String, FloatingPomodoro>()

    /**
     * Bumped on every change the floating windows must follow at once (visibility,
     * hotkeys, quiet settings, avatars and so on).
     */
    val floatingVersion = MutableStateFlow(0L)

    /**
     * Whether the current chord could be registered with the OS. null until the
     * windows have attempted registration; the settings page shows a failure inline.
     */
    val floatingHotkeyAvailable = MutableStateFlow<Boolean?>(null)
    /**
     * Same as floatingHotkeyAvailable, but for the record chord: null until registration has been
     * attempted.
     */
    val floatingRecordHotkeyAvailable = MutableStateFlow<Boolean?>(null)

    /**
     * The settings window's hotkey editor is open, so a chord being typed must not
     * trigger the global hotkeys.
     */
    var floatingHotkeyEditing: Boolean = false
        set(v) { field = v; floatingVersion.value = floatingVersion.value + 1 }

    /** The floating pomodoro timer for an account (created once, then reused). */
    internal fun pomodoro(account: String): FloatingPomodoro = synchronized(pomodoros) {
        // getOrPut runs inside the lock, so concurrent callers for one account always get the same
        // FloatingPomodoro and never create a second one.
        pomodoros.getOrPut(account) { FloatingPomodoro(store, account) }
    }

    /**
     * The global "open the floating chat" hotkey: null until picked. Parsed by
     * [FloatingHotkeyChord].
     */
    var floatingOpenHotkey: String?
        get() = store.getString("desktop.floating.openHotkey", null)
        set(v) {
            // The edit comes before the version bump, so a collector woken by the new version
            // reads the stored chord.
            store.edit().putString("desktop.floating.openHotkey", v).apply()
            floatingVersion.value = floatingVersion.value + 1
        }

    /** The parsed open chord (null = not set). */
    internal fun floatingOpenChord(): FloatingHotkeyChord? =
        FloatingHotkeyChord.open(floatingOpenHotkey)

    /**
     * The parsed global record hotkey, distinct from [floatingOpenHotkey]; it is
     * parsed against the open chord.
     */
    internal fun floatingRecordChord(): FloatingHotkeyChord? =
        FloatingHotkeyChord.parse(floatingRecordHotkey, floatingOpenChord())

    /**
     * The global record hotkey, null until picked. floatingRecordChord parses it against the
     * current open chord.
     */
    var floatingRecordHotkey: String?
        get() = store.getString("desktop.floating.recordHotkey", null)
        set(v) {
            // Changing it bumps floatingVersion, so the windows can register the chord again
            // against the open chord.
            store.edit().putString("desktop.floating.recordHotkey", v).apply()
            floatingVersion.value = floatingVersion.value + 1
        }

    /**
     * Whether the floating window is shown on this device (default off). Mirrored in
     * the shared AppPrefs when it is available; the legacy value seeds it once.
     */
    var floatingEnabled: Boolean
        get() = shared?.let { a -> a.presenceFlagOrNull("shown")
            ?: store.getBoolean("desktop.floating.enabled", false)
                .also { b -> a.setPresenceFlag("shown", b) } }
            ?: store.getBoolean("desktop.floating.enabled", false)
        set(v) {
            // The legacy key is written only when the safe call yields null, such as when shared
            // is null. Once shared is set, the legacy value stops changing and only serves to seed
            // the shared flag on the first read.
            shared?.setPresenceShown(v) ?: store.edit().putBoolean("desktop.floating.enabled", v).apply()
            floatingVersion.value = floatingVersion.value + 1
        }

    /** Floating window stays quiet until this wall-clock millisecond. */
    var floatingQuietUntil: Long
        get() = shared?.let { a -> a.presenceLongOrNull("quietUntil") ?: oldQuietUntil().also { b -> a.setPresenceLong("quietUntil", b) } } ?: oldQuietUntil()
        set(v) {
            // The legacy key holds the millisecond count as a decimal string, while the shared
            // side takes a Long. For example, 1700000000000 is stored as "1700000000000".
            shared?.setPresenceQuietUntil(v) ?: store.edit().putString("desktop.floating.quietUntil", v.toString()).apply()
            floatingVersion.value = floatingVersion.value + 1
        }
    /**
     * A missing or unparseable legacy value reads as 0, which is never greater than a current
     * wall-clock time, so it means "not quiet".
     */
    private fun oldQuietUntil() = store.getString("desktop.floating.quietUntil", null)?.toLongOrNull() ?: 0L
    /** Whether timed quiet or night quiet is active. */
    fun floatingQuiet(now: Long = System.currentTimeMillis()) =
        floatingQuietUntil > now || (floatingQuietNight && QuietNight.covers(now))

    /** Night quiet (see [QuietNight]), distinct from explicit timed quiet. */
    var floatingQuietNight: Boolean
        get() = shared?.let { a -> a.presenceFlagOrNull("quietNight")
            ?: store.getBoolean("desktop.floating.quietNight", false)
                .also { b -> a.setPresenceFlag("quietNight", b) } }
            ?: store.getBoolean("desktop.floating.quietNight", false)
        set(v) {
            // The legacy key is written only while the safe call yields null, the same rule as for
            // floatingEnabled.
            shared?.setPresenceQuietNight(v) ?: store.edit().putBoolean("desktop.floating.quietNight", v).apply()
            floatingVersion.value = floatingVersion.value + 1
        }

    /** Ready bubbles on the floating window (default on). */
    var floatingReadyBubble: Boolean
        get() = store.getBoolean("desktop.floating.readyBubble", true)
        set(v) { store.edit().putBoolean("desktop.floating.readyBubble", v).apply(); floatingVersion.value = floatingVersion.value + 1 }

    /** A waved-away local hint keeps the next one away until this wall-clock millisecond. */
    var floatingLocalHintsQuietUntil: Long
        get() = store.getString("desktop.floating.localHintsQuietUntil", null)?.toLongOrNull() ?: 0L
        set(v) { store.edit().putString("desktop.floating.localHintsQuietUntil", v.toString()).apply() }

    /** Floating-window local input hints (default off). */
    var floatingLocalHints: Boolean
        get() = store.getBoolean("desktop.floating.localHints", false)
        set(v) { store.edit().putBoolean("desktop.floating.localHints", v).apply(); floatingVersion.value = floatingVersion.value + 1 }

    /** A subtle avatar reaction while typing (default on). */
    var floatingTypingReaction: Boolean
        get() = store.getBoolean("desktop.floating.typingReaction", true)
        set(v) { store.edit().putBoolean("desktop.floating.typingReaction", v).apply(); floatingVersion.value = floatingVersion.value + 1 }

    /** Whether the floating avatars stay above the taskbar (default on). */
    var floatingAboveTaskbar: Boolean
        get() = store.getBoolean("desktop.floating.aboveTaskbar", true)
        set(v) {
            // Each of these window-placement flags bumps floatingVersion after its write, so open
            // floating windows pick up the change at once.
            store.edit().putBoolean("desktop.floating.aboveTaskbar", v).apply()
            floatingVersion.value = floatingVersion.value + 1
        }

    /** Whether the floating avatars hide while another window is full-screen on their
     *  monitor (default on). */
    var floatingHideFullscreen: Boolean
        get() = store.getBoolean("desktop.floating.hideFullscreen", true)
        set(v) {
            store.edit().putBoolean("desktop.floating.hideFullscreen", v).apply()
            floatingVersion.value = floatingVersion.value + 1
        }

    /** Whether the floating window was closed away, as opposed to merely not shown
     *  ([floatingEnabled] alone cannot say it). */
    var floatingClosed: Boolean
        get() = store.getBoolean("desktop.floating.closed", false)
        set(v) {
            // Set by hideFloating and cleared by showFloating. floatingEnabled is left untouched
            // by hiding.
            store.edit().putBoolean("desktop.floating.closed", v).apply()
            floatingVersion.value = floatingVersion.value + 1
        }

    /**
     * Unlike the visibility settings, changing this does not bump floatingVersion. floatingPoint
     * still reads it as the fallback position for the account's main assistant.
     */
    var floatingPosition: String?
        get() = store.getString("desktop.floating.position", null)
        set(v) { store.edit().putString("desktop.floating.position", v).apply() }

    /** Persisted floating-window size per account + key. */
    fun floatingSize(account: String, key: String?): String? =
        store.getString("desktop.floating.size.$account.$key", null)
    /**
     * A null key is inserted into the template as the text "null". The size for a null key is
     * therefore kept under "desktop.floating.size.<account>.null".
     */
    fun setFloatingSize(account: String, key: String?, size: String) =
        store.edit().putString("desktop.floating.size.$account.$key", size).apply()

    /**
     * The floating window's main assistant per account. Mirrored in the shared
     * AppPrefs when it is available; the legacy value seeds it once.
     */
    fun floatingAssistant(account: String): String? = shared?.let { a ->
        a.presenceStringOrNull("main.$account")?.takeIf { it.isNotBlank() }
            ?: store.getString("desktop.floating.assistant.$account", null)
                ?.also { b -> a.setPresenceMain(account, b) }
    } ?: store.getString("desktop.floating.assistant.$account", null)
    /**
     * A null key is passed through to the shared setter or to the legacy putString unchanged.
     */
    fun setFloatingAssistant(account: String, key: String?) {
        // As with the presence flags, the legacy per-account key is written only while the safe
        // call yields null. After that, the getter uses it only to seed a missing or blank shared
        // value.
        shared?.setPresenceMain(account, key)
            ?: store.edit().putString("desktop.floating.assistant.$account", key).apply()
        // A null key also removes the legacy key, so a cleared assistant is not seeded again.
        if (key == null) store.edit().remove("desktop.floating.assistant.$account").apply()
        floatingVersion.value = floatingVersion.value + 1
    }

    /** The robots the user chose to show, stored as a JSON array. null = never chosen
     *  or unreadable. */
    fun floatingSelected(account: String): List<String>? =
        store.getString("desktop.floating.selected.$account", null)?.let { raw ->
            runCatching {
                (HJson.parseToJsonElement(raw) as JsonArray)
                    .mapNotNull { it.jsonPrimitive.contentOrNull?.takeIf { s -> s.isNotBlank() } }
                    .distinct()
            }.getOrNull()
        }

    /**
     * Choosing robots bumps floatingVersion so the set of floating windows can follow at once.
     */
    fun setFloatingSelected(account: String, keys: List<String>?) {
        // A null list encodes as null, but an empty list encodes as "[]" and reads back as an
        // empty list. This keeps "chose none" distinct from "never chose". Duplicates are dropped
        // before encoding, for example ["a","a","b"] becomes ["a","b"].
        val encoded = keys?.distinct()?.let { kept -> JsonArray(kept.map(::JsonPrimitive)).toString() }
        store.edit().putString("desktop.floating.selected.$account", encoded).apply()
        floatingVersion.value = floatingVersion.value + 1
    }

    /** A floating robot's own dragged position, scoped by account. Without one, the
     *  account's main assistant falls back to the old shared [floatingPosition]. */
    fun floatingPoint(account: String, key: String): String? =
        store.getString("desktop.floating.point.$account.$key", null)
            ?: floatingPosition.takeIf { key == floatingAssistant(account) }

    /**
     * Dragged positions are saved without bumping floatingVersion, so a drag does not wake every
     * floating window.
     */
    fun setFloatingPoint(account: String, key: String, value: String) =
        store.edit().putString("desktop.floating.point.$account.$key", value).apply()

    /** The robot the user last interacted with on this account; null until then. */
    fun floatingLastActive(account: String): String? =
        store.getString("desktop.floating.active.$account", null)

    /**
     * Recording the last active robot does not bump floatingVersion either.
     */
    fun setFloatingLastActive(account: String, key: String) =
        store.edit().putString("desktop.floating.active.$account", key).apply()

    /** Voice record-and-reply target, independent of floating visibility/anchor. */
    fun floatingRecordTarget(account: String): String? =
        store.getString("desktop.floating.recordTarget.$account", null)
    /**
     * The target is kept apart from floatingSelected and floatingAssistant. A null key is passed
     * to putString unchanged.
     */
    fun setFloatingRecordTarget(account: String, key: String?) {
        store.edit().putString("desktop.floating.recordTarget.$account", key).apply()
        floatingVersion.value = floatingVersion.value + 1
    }

    /**
     * One floating avatar's selected avatar pack; only packs usable as floating
     * avatars count, anything else reads as null.
     */
    fun floatingAvatarPack(account: String, key: String): String? =
        store.getString("desktop.floating.avatar.$account.$key", null)
            ?.takeIf { AssistantAvatars.pack(it)?.floating == true }

    /** Stores only floating packs; anything else, or null, is stored as "none". */
    fun setFloatingAvatarPack(account: String, key: String, pack: String?) {
        // A rejected or null pack is stored as "none" rather than left unset. floatingAvatarFace
        // checks for that exact string to return no face, instead of falling back to the original.
        store.edit().putString(
            "desktop.floating.avatar.$account.$key",
            pack?.takeIf { AssistantAvatars.pack(it)?.floating == true } ?: "none",
        ).apply()
        floatingVersion.value = floatingVersion.value + 1
    }

    /**
     * The floating face a renderer must use: null when explicitly set to "none",
     * otherwise the chosen pack (or the original) resolved as a floating pack.
     */
    fun floatingAvatarFace(account: String, key: String, original: String?): String? =
        if (store.getString("desktop.floating.avatar.$account.$key", null) == "none") null
        else AssistantAvatars.floatingPack(floatingAvatarPack(account, key) ?: original, original)?.id

    /** Whether a floating avatar moves on its own (default on), per account and key. */
    fun floatingAvatarMotion(account: String, key: String): Boolean =
        store.getBoolean("desktop.floating.avatarMotion.$account.$key", true)

    /**
     * Motion is kept per account and robot key, with a default of on when never set.
     */
    fun setFloatingAvatarMotion(account: String, key: String, enabled: Boolean) {
        store.edit().putBoolean("desktop.floating.avatarMotion.$account.$key", enabled).apply()
        floatingVersion.value = floatingVersion.value + 1
    }

    /** Reopen the floating windows. */
    fun showFloating() {
        // The closed flag is cleared before showing, because hideFloating sets only floatingClosed
        // and leaves floatingEnabled true. Each assignment bumps floatingVersion, so observers see
        // two increments.
        floatingClosed = false
        floatingEnabled = true
    }

    /** Close the floating windows away rather than hide them. */
    fun hideFloating() { floatingClosed = true }

    /** Closing the main window hides to the tray instead of exiting (default on). */
    var trayOnClose: Boolean
        get() = store.getBoolean("desktop.trayOnClose", true)
        set(v) { store.edit().putBoolean("desktop.trayOnClose", v).apply() }

    /** The main-window bounds from the last session, so it reopens where it was left. */
    var windowBounds: String?
        get() = store.getString("desktop.window", null)
        set(v) { store.edit().putString("desktop.window", v).apply() }

    /** Draw the app's own title bar instead of the system's (default on). */
    var customTitleBar: Boolean
        get() = store.getBoolean("desktop.customTitleBar", true)
        set(v) { store.edit().putBoolean("desktop.customTitleBar", v).apply() }

    /** The renderer forced for this profile. Null = the default; setting null removes
     *  the key. */
    var renderApi: String?
        get() = store.getString("desktop.renderApi", null)
        set(v) { if (v == null) store.edit().remove("desktop.renderApi").apply()
                 else store.edit().putString("desktop.renderApi", v).apply() }

    /** System notifications (default on). */
    var nativeNotifications: Boolean
        get() = store.getBoolean("desktop.nativeNotifications", true)
        set(v) { store.edit().putBoolean("desktop.nativeNotifications", v).apply() }

    /** In-app corner notices (see [CornerNotices]). On by default. */
    var cornerNotices: Boolean
        get() = store.getBoolean("desktop.cornerNotices", true)
        set(v) { store.edit().putBoolean("desktop.cornerNotices", v).apply() }

    /** Which corner notices open in. */
    var cornerPosition: Corner
        get() = Corner.of(store.getString("desktop.cornerPosition", null))
        set(v) { store.edit().putString("desktop.cornerPosition", v.key).apply() }

    /** At most this many bubbles on screen: 1..5, default 3. */
    var cornerCount: Int
        get() = store.getInt("desktop.cornerCount", 3).coerceIn(1, 5)
        set(v) { store.edit().putInt("desktop.cornerCount", v.coerceIn(1, 5)).apply() }

    /** How long a bubble stays on screen, in seconds; values outside
     *  [CornerStack.SHOW_CHOICES] fall back to 8. */
    var cornerShowSeconds: Int
        get() {
            // Values outside CornerStack.SHOW_CHOICES read as 8, whatever was stored. cornerShowMs
            // turns 8 into 8000 ms and returns null only for a non-positive choice.
            val v = store.getInt("desktop.cornerShowSeconds", 8)
            return if (v in CornerStack.SHOW_CHOICES) v else 8
        }
        set(v) {
            // Writes are limited to the same choices, so a value written here is always one of
            // them. Any other value is stored as 8.
            val clean = if (v in CornerStack.SHOW_CHOICES) v else 8
            store.edit().putInt("desktop.cornerShowSeconds", clean).apply()
        }

    /** The stored duration in milliseconds (null when it is not positive). */
    fun cornerShowMs(): Long? =
        cornerShowSeconds.let { if (it <= 0) null else it * 1_000L }

    /** The "still running in the tray" hint was shown once already. */
    var trayHintShown: Boolean
        get() = store.getBoolean("desktop.trayHint", false)
        set(v) { store.edit().putBoolean("desktop.trayHint", v).apply() }

    /** Corner notices when a remote session's access level changes (default on). */
    var remoteAccessNotices: Boolean
        get() = store.getBoolean("desktop.remoteAccessNotices", true)
        set(v) { store.edit().putBoolean("desktop.remoteAccessNotices", v).apply() }

    /** Run at startup for a non-admin user (default off). */
    var autostartForNonAdmin: Boolean
        get() = store.getBoolean("desktop.autostartForNonAdmin", false)
        set(v) { store.edit().putBoolean("desktop.autostartForNonAdmin", v).apply() }

    /** Whether the one-time seed of the persisted server node has already happened. */
    var initialNodeApplied: Boolean
        get() = store.getBoolean("desktop.initialNodeApplied", false)
        set(v) { store.edit().putBoolean("desktop.initialNodeApplied", v).apply() }

    /** The installed component manifest, verbatim JSON. Null = no manifest. */
    var installedComponents: String?
        get() = store.getString("desktop.installedComponents", null)
        set(v) { store.edit().putString("desktop.installedComponents", v).apply() }

    /** Whether this machine's own agents are registered with the home server (default off). */
    var agentsHere: Boolean
        get() = store.getBoolean("desktop.agentsHere", false)
        set(v) { store.edit().putBoolean("desktop.agentsHere", v).apply() }

    /** The server this PC shares to (the dispatch node). */
    var nodeServer: String?
        get() = store.getString("desktop.nodeServer", null)
        set(v) { store.edit().putString("desktop.nodeServer", v).apply() }
}
