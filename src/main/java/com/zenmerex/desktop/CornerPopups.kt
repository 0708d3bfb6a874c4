package com.zenmerex.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.categoryNotify
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.people.LocalPersonAvatars
import com.sun.jna.ptr.IntByReference
import java.awt.Rectangle
import java.awt.Window
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.emoji.rememberEmojiCatalog
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.zenmerex.app.ui.people.PersonAvatar
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.app.ui.theme.LocalAppTokens
import java.time.Instant
import java.time.ZoneId
import org.jetbrains.skia.Image as SkiaImage

/**
 * Shows the [CornerStack] as small windows in a corner of the anchor monitor's work area.
 * The layout is in [CornerLayout], the stack's rules in [CornerStack], the motion in
 * [CornerMotion]; this class owns the windows and works on the EDT.
 */
class CornerPopups(
    private val desktopPrefs: DesktopPrefs,
    private val prefs: AppPrefs,
) {
    /**
     * What an offer came to: into the corner, out as a toast, or left alone. Returned so the pick
     * isn't reconstructed from the side effects ([sync], the sound).
     */
    data class Decision(
        val route: CornerStack.Route,
        /** A short account of why, for the log. */
        val why: String,
    ) {
        companion object {
            fun why(
                route: CornerStack.Route,
                update: Boolean,
                state: Int?,
                failed: String?,
            ): String = when {
                // Failure is checked first, so a window that fell back to a toast isn't logged as
                // Windows being busy. The order of the branches below decides which account wins.
                failed != null && route == CornerStack.Route.Toast ->
                    "the window failed: $failed"
                route == CornerStack.Route.Corner -> "window in the corner" +
                    (state?.let { " (${Windows.stateName(it)})" } ?: "")
                route == CornerStack.Route.Toast && !update -> "Windows busy: " +
                    (state?.let { Windows.stateName(it) } ?: "?")
                route == CornerStack.Route.Toast -> "its notification went as a toast"
                else -> "an update of a window no longer shown"
            }
        }
    }

    private val stack = CornerStack(
        max = { desktopPrefs.cornerCount },
        showMs = { desktopPrefs.cornerShowMs() },
    )

    private val motion = CornerMotion({ Windows.animations() })

    /** The owner window: its monitor's work area is where the corner opens. */
    @Volatile var anchor: () -> Window? = { null }

    /** A link from a corner window, to be opened the way tapping the tray message does. */
    @Volatile var onLink: (String) -> Unit = {}

    /** Avatars for the notice cards. */
    @Volatile var avatars: () -> StateFlow<Map<String, String>>? = { null }

    private class Popup(
        val window: CornerWindow,
        val notice: MutableState<CornerNotice>,
    )

    private val popups = LinkedHashMap<String, Popup>()

    /** Windows on their way out, by key; apart from [popups] so they aren't re-shown or moved. */
    private val leaving = LinkedHashMap<String, Popup>()

    /** Expires notices; runs while the stack isn't empty. */
    private val timer = Timer(250) { onEdt { if (stack.expire(System.currentTimeMillis())) sync() } }

    /** Animation frames; runs only while something moves or leaves. */
    private val frames = Timer(15) { onEdt { step() } }

    /** Transparency for the fade; without it the windows appear ready-made. */
    private val translucent by lazy {
        // getDefaultScreenDevice throws in a headless environment. That counts as no translucency.
        runCatching {
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice
                .isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT)
        }.getOrDefault(false)
    }

    /**
     * Routes [m] into the corner, to a toast or nowhere; the corner stays shut while Windows
     * reports a state that doesn't accept notifications.
     */
    fun offer(m: TrayMessage): Decision {
        // Updates skip the notification-state query.
        val state = if (m.update) null else Windows.notificationState()
        // An update is never held back by the notification state. A query that gives no answer
        // (null) lets the offer through as well.
        val canShow = m.update || Windows.accepts(state)

        // Decided and shown on the EDT, so two offers in a row can't take the same place;
        // a window that fails to show falls back to a toast.
        var route = CornerStack.Route.Drop
        var failed: String? = null
        // Runs on the EDT and writes route and failed, which are read after it returns. That only
        // works because the call below waits for it.
        fun decide() {
            route = stack.route(m, System.currentTimeMillis(), canShow)
            try {
                // The stack has already taken the notice when sync runs. A throw here leaves the
                // stack and the windows out of step until the fallback below.
                sync()
            } catch (e: Throwable) {
                failed = e.javaClass.simpleName
                AppLog.w("Corner", "the corner's window failed: ${e.javaClass.simpleName}")
                // The stack already holds it in the corner; what can't be drawn goes out as a
                // toast instead.
                if (route == CornerStack.Route.Corner) {
                    // The notice leaves the corner and is noted as a held toast, so the stack
                    // keeps no place for a window that couldn't be drawn.
                    stack.dismissBase(CornerNotice.keyOf(m))
                    stack.noteToast(m, fallback = true)
                    route = CornerStack.Route.Toast
                }
                // Bring the windows in line with the stack once more.
                runCatching { sync() }
            }
            // Sound only for a new, non-quiet corner notice. A notice that stacks onto another
            // plays only when the stack reports it as new.
            if (route == CornerStack.Route.Corner && !m.update && !m.quiet &&
                (!CornerNotice.stacks(m) || stack.lastNew)) Windows.sound()
        }
        // invokeAndWait can't be called from the EDT itself, so that case runs directly. Otherwise
        // the caller blocks until the decision is made.
        if (SwingUtilities.isEventDispatchThread()) decide()
        else SwingUtilities.invokeAndWait(::decide)
        // route and failed are final by now, since decide ran to the end before this line.
        val d = Decision(route, Decision.why(route, m.update, state, failed))
        AppLog.i("Corner", "${d.route.name.lowercase()} — ${d.why}${if (m.update) " (update)" else ""}")
        return d
    }

    /** A platform toast went out for [m]; the stack notes it. */
    fun noteToast(m: TrayMessage) = onEdt { stack.noteToast(m) }

    /** A session was read: its notices leave the corner. */
    fun dismissChat(sessionId: String) = onEdt { if (stack.dismissChat(sessionId)) sync() }

    /** A request was answered elsewhere: its notice leaves the corner. */
    fun dismissRequest(sessionId: String, requestId: String) =
        onEdt { if (stack.dismissRequest(sessionId, requestId)) sync() }

    /** Only the notices for [keys] of the session leave the corner. */
    fun dismissMessages(sessionId: String, keys: Set<String>) =
        onEdt { if (stack.dismissMessages(sessionId, keys)) sync() }

    /** Empties the corner; [forget] is passed on to the stack. */
    fun clear(forget: Boolean = false) = onEdt {
        stack.clear(forget)
        // Not on their way out - closed right away.
        closeNow(popups.keys + leaving.keys)
        sync()
    }

    /** Takes [keys] away right now: out of both lists, their windows closed, their motion forgotten. */
    private fun closeNow(keys: Collection<String>) {
        // Copied first, so a caller passing a live key view isn't changed under the loop.
        for (key in keys.toList()) {
            (popups.remove(key) ?: leaving.remove(key))?.window?.close()
            motion.forget(key)
        }
    }

    /** Windows shown + windows on their way out. */
    fun memoryLine(): String = "corner ${popups.size}+${leaving.size}"

    /** The hold times changed: the stack re-times its notices. */
    fun retime() = onEdt { stack.retime(System.currentTimeMillis()) }

    /**
     * A preview setting was switched off: windows whose preview is now hidden close right away,
     * and the stack drops them ([CornerStack.dropHidden]).
     */
    fun recheck() = onEdt {
        val hidden: (NotifyCategory) -> Boolean = { !prefs.categoryNotify(it).preview }
        fun hides(p: Popup): Boolean = p.notice.value.previewBy?.let(hidden) ?: false
        val dropped = stack.dropHidden(hidden)
        // Hidden windows are taken from both maps, so one already leaving also closes at once
        // instead of fading out.
        val now = popups.filterValues(::hides).keys + leaving.filterValues(::hides).keys
        closeNow(now)
        if (dropped || now.isNotEmpty()) sync()
    }

    /**
     * The places are computed again, e.g. for a changed scale. With [sample], a [SAMPLE] notice
     * is offered first so there's something to see.
     */
    fun relayout(sample: Boolean = false) = onEdt {
        // Trimmed before the sample is offered, so the sample competes for a place under the
        // current capacity.
        stack.trim()
        if (sample) stack.offer(
            TrayMessage(
                "ZenmeRex",
                "Уведомления будут появляться здесь",
                "",
                false,
                null,
                true,
                null,
                SAMPLE,
                "zenmerex://packages",
            ),
            System.currentTimeMillis(),
        )
        sync()
    }

    private fun onEdt(block: () -> Unit) {
        // Off the EDT the block runs later, so public calls return before their effect is seen.
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater { block() }
    }

    /** The anchor's monitor (or the default one) without taskbars and panels. */
    private fun workArea(): java.awt.Rectangle {
        val gc = anchor()?.graphicsConfiguration
            ?: java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration
        val bounds = gc.bounds
        // E.g. bounds 0,0,1920,1080 with a 40px taskbar at the bottom gives 0,0,1920,1040.
        val insets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(gc)
        return java.awt.Rectangle(
            bounds.x + insets.left,
            bounds.y + insets.top,
            bounds.width - insets.left - insets.right,
            bounds.height - insets.top - insets.bottom,
        )
    }

    /**
     * Brings the windows to the [CornerStack]: known ones get their new notice and place, the
     * no longer shown ones leave, new ones are created ([CornerLayout] places the whole set at
     * once). The leaving ones don't close here: [step] closes them when their motion ends.
     */
    private fun sync() {
        val now = System.currentTimeMillis()
        val items = stack.items
        val corner = desktopPrefs.cornerPosition
        // No area is asked for when nothing is to be shown. area!! below holds because a window is
        // only made when places isn't empty, and places is empty whenever area is null.
        val area = if (items.isEmpty()) null else screenArea()
        // Only as many notices as have a place get a window.
        val places = if (area == null) emptyList() else CornerLayout.place(
            area,
            corner,
            items.map { CornerLayout.height(it, prefs.textScale) },
        )
        // E.g. five items with room for three: the last two get no window and stay in the stack.
        val shown = items.take(places.size)
        // Out: everything no longer shown leaves, animated.
        for (key in popups.keys - shown.map { it.key }.toSet()) {
            val p = popups.remove(key) ?: continue
            leaving[key] = p
            motion.leave(key, corner, now)
        }
        // Each at its place: a returning one comes back from [leaving], a new one gets a window,
        // a known one its new notice and place.
        for ((i, n) in shown.withIndex()) {
            // A returning notice keeps its old window and moves from wherever its leaving motion
            // had brought it.
            leaving.remove(n.key)?.let { popups[n.key] = it }
            val p = popups[n.key]
            if (p == null) {
                val made = create(n)
                popups[n.key] = made
                // Placed at its first frame before it's made visible, so it never flashes at a
                // default position.
                motion.enter(n.key, places[i], corner, area!!, now)
                motion.frame(n.key, now)?.let { put(made.window, it) }
                made.window.show()
            } else {
                p.notice.value = n
                motion.move(n.key, places[i], now)
            }
        }
        // The first frame right away.
        step()
        if (items.isEmpty()) {
            timer.stop()
            // A window closed under the cursor may never report the hover's end, so the hold is
            // released here.
            stack.hover(false, now)
        } else if (!timer.isRunning) timer.start()
    }

    /** Puts each window at its frame; windows that finished leaving close. */
    private fun step() {
        val now = System.currentTimeMillis()
        // A new map over both sets. Each key is in only one, so none is put twice.
        for ((key, p) in popups + leaving) motion.frame(key, now)?.let { put(p.window, it) }
        for (key in motion.gone(now)) leaving.remove(key)?.window?.close()
        // Nothing moving: the frame timer stops until the next change.
        if (!motion.moving(now) && leaving.isEmpty()) frames.stop()
        else if (!frames.isRunning) frames.start()
    }

    private fun put(window: CornerWindow, frame: CornerMotion.Frame) {
        // Bounds are set only on a change, so a still window isn't laid out again every frame.
        if (window.bounds != frame.bounds) window.bounds = frame.bounds
        // AWT rejects opacity outside 0..1, so an overshooting frame is clamped.
        window.opacity(frame.alpha.coerceIn(0f, 1f))
    }

    /** Where the corner is laid out; the work area by default. */
    internal var screenArea: () -> Rectangle = { workArea() }

    /** A window with its own state for [first]. */
    private fun create(first: CornerNotice): Popup {
        val state = mutableStateOf(first)
        return Popup(makeWindow(state), state)
    }

    /** Makes the window for a notice's state. */
    internal var makeWindow: (MutableState<CornerNotice>) -> CornerWindow =
        { swingWindow(it) }

    /** A borderless, never focused popup window with the card for [state]. */
    private fun swingWindow(state: MutableState<CornerNotice>): CornerWindow {
        val window = JWindow()
        window.isAlwaysOnTop = true
        // Never takes the focus from the app in front.
        window.focusableWindowState = false
        window.type = java.awt.Window.Type.POPUP
        val panel = androidx.compose.ui.awt.ComposePanel()
        panel.setContent {
            CornerThemed(prefs) {
                // Avatars, if a source was given.
                val flow = avatars()
                val photos = flow?.collectAsState()?.value ?: emptyMap()
                CompositionLocalProvider(LocalPersonAvatars provides photos) {
                    CornerNoticeCard(
                        n = state.value,
                        shape = RectangleShape,
                        onOpen = {
                            if (!motion.leaving(state.value.key)) {
                                done(state.value)
                                onLink(state.value.openLink)
                            }
                        },
                        onClose = {
                            if (!motion.leaving(state.value.key)) done(state.value)
                        },
                        onAnswer = { allow ->
                            if (!motion.leaving(state.value.key)) {
                                done(state.value)
                                state.value.answerLink(allow)?.let(onLink)
                            }
                        },
                        onHover = { hovered ->
                            // A leaving window doesn't hold the stack by the cursor.
                            if (!hovered || !motion.leaving(state.value.key)) {
                                stack.hover(hovered, System.currentTimeMillis())
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        window.contentPane.add(panel)
        return object : CornerWindow {
            override var bounds: java.awt.Rectangle
                get() = window.bounds
                set(v) { window.bounds = v }
            override fun opacity(alpha: Float) {
                // Without translucency support AWT throws on setOpacity. Then the window stays
                // fully opaque.
                if (translucent) runCatching { window.opacity = alpha }
            }
            override fun show() {
                // Shown only once. The native handle that roundCorners needs exists only after the
                // window is visible.
                if (!window.isVisible) {
                    window.isVisible = true
                    Windows.roundCorners(window)
                }
            }
            override fun close() = window.dispose()
        }
    }

    /** The notice was opened, answered or dismissed: it leaves the stack. */
    private fun done(n: CornerNotice) = onEdt { if (stack.dismiss(n.key)) sync() }

    companion object {
        /** The key of the sample notice shown from the settings. */
        const val SAMPLE = "corner-sample"

        /** The card's shape: the window itself is rounded by [Windows.roundCorners]. */
        private val RectangleShape = androidx.compose.ui.graphics.RectangleShape

        /** The Windows calls, [CornerPopupsWindows]. */
        internal val Windows get() = CornerPopupsWindows
    }
}

// The bundled app icon, or null when the resource can't be loaded or decoded.
private val appIcon: ImageBitmap? by lazy {
    // The `!!` turns a missing resource into an exception, so it ends as null just like a decode
    // failure. Being lazy, a failed load is not retried later.
    runCatching {
        val bytes = CornerPopups::class.java.getResourceAsStream("/zenmerex.png")!!
            .use { it.readBytes() }
        SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()
}

/** Applies the user's theme, colors and text scale from [prefs] to the corner window content. */
@Composable
fun CornerThemed(prefs: AppPrefs, content: @Composable () -> Unit) {
    // Re-read the prefs whenever their version changes; the text scale multiplies the font scale.
    val version by prefs.version.collectAsState()
    val mode = remember(version) { prefs.themeMode }
    val choice = remember(version) { prefs.themeChoice() }
    val scale = remember(version) { prefs.textScale }
    val density = LocalDensity.current
    // Only the font scale changes, so sp text grows while dp sizes stay put: a font scale of 1.0
    // with a text scale of 1.25 gives 1.25.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * scale)) {
        ZenmeRexTheme(mode, false, choice) {
            // Provided inside the theme so everything in `content` sees the Russian strings.
            CompositionLocalProvider(LocalLocalization provides RussianLocalization) {
                content()
            }
        }
    }
}

/** HH:mm in the system zone. */
fun cornerTime(at: Long): String {
    // Seconds are dropped, and the zone is read on each call, so a zone change shows on the next
    // recomposition.
    val time = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalTime()
    // 9:05 gives "09:05".
    return "%02d:%02d".format(time.hour, time.minute)
}

/**
 * A single notice card: avatar, title with a "+N" badge for merged notices, time, text and,
 * for requests, accept/decline buttons; a close button sits in the top end corner.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CornerNoticeCard(
    n: CornerNotice,
    shape: Shape,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onAnswer: (Boolean) -> Unit,
    onHover: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tokens may be absent; each color then falls back to the Material color scheme.
    val tokens = LocalAppTokens.current
    // The card is clickable as a whole, but the close box below has its own clickable, so a tap
    // there closes without opening. Enter and Exit are passed to the caller.
    Surface(
        modifier = modifier
            .semantics { contentDescription = "Уведомление: ${n.title}: ${n.text}" }
            .onPointerEvent(PointerEventType.Enter) { onHover(true) }
            .onPointerEvent(PointerEventType.Exit) { onHover(false) }
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onOpen),
        shape = shape,
        color = tokens?.card1 ?: MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 0.dp,
    ) {
        // A Box lets the close button overlay the top end of the content row.
        Box {
            Row(Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)) {
                CornerFace(n)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This row takes the width left over, which keeps the time pinned at the
                        // end.
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            // With fill = false a short title keeps its own width, so the badge
                            // sits right after it. A long title shrinks and ends in an ellipsis
                            // before the badge is pushed out.
                            AppText(
                                emojiText(n.title),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            // Merged notices show how many more arrived.
                            val extra = if (n.count > 1) "+${n.count - 1}" else null
                            // A count of 3 gives "+2"; a count of 1 or less gives no badge.
                            if (extra != null) {
                                Spacer(Modifier.width(6.dp))
                                AppText(
                                    extra,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    color = tokens?.onAccent ?: MaterialTheme.colorScheme.onPrimary,
                                    maxLines = 1,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(tokens?.accent ?: MaterialTheme.colorScheme.primary)
                                        .padding(horizontal = 6.dp, vertical = 1.dp),
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        AppText(
                            cornerTime(n.at),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                        // Room for the close button.
                        Spacer(Modifier.size(28.dp))
                    }
                    // Request cards cap the text at two lines. Other cards take the limit from
                    // CornerLayout.lines.
                    AppText(
                        emojiText(n.text),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = if (n.buttons) 2 else CornerLayout.lines(n.text),
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    if (n.buttons) {
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A null requestId counts as not "peer:", so the accept button gets
                            // the non-peer label.
                            val peer = n.requestId?.startsWith("peer:") ?: false
                            Button(
                                onClick = { onAnswer(true) },
                                modifier = Modifier.heightIn(min = 34.dp),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                            ) {
                                AppText(
                                    if (peer) "Принять" else "Разрешить",
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                            Button(
                                onClick = { onAnswer(false) },
                                modifier = Modifier.heightIn(min = 34.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = tokens?.field ?: MaterialTheme.colorScheme.surfaceContainerHighest,
                                    contentColor = MaterialTheme.colorScheme.onSurface,
                                ),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                            ) {
                                AppText(
                                    "Отклонить",
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    }
                }
            }
            // The touch target is 44dp around a 16dp icon. Only 28dp of it is reserved in the
            // title row, so the rest overlaps the card's end padding.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .semantics { contentDescription = "Закрыть" },
                contentAlignment = Alignment.Center,
            ) {
                // No description here, since the enclosing box already carries "Закрыть" for
                // accessibility.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Applies the emoji font to emoji runs in [text]. */
@Composable
fun emojiText(text: String): AnnotatedString {
    val catalog = rememberEmojiCatalog()
    // The catalog is part of the key, so the styling is rebuilt whenever rememberEmojiCatalog
    // returns a different value.
    return remember(text, catalog) { AnnotatedString(text).withEmojiFont() }
}

/**
 * The round avatar to the left of a notice: the person's avatar when the notice has a person,
 * the assistant's avatar for assistant notices, and the app icon otherwise. If the icon can't be
 * loaded, an empty box of the same size keeps the layout.
 */
@Composable
private fun CornerFace(n: CornerNotice) {
    val size = 44.dp
    // Checked in this order: a person id wins even when the notice is also marked as assistant.
    when {
        n.personId != null -> PersonAvatar(n.title, n.personId, size)
        n.assistant -> AssistantAvatar(n.title, n.assistantPack, size)
        else -> {
            // Copied to a local because a delegated property can't be smart-cast after the null
            // check.
            val icon = appIcon
            if (icon != null) {
                Image(
                    bitmap = icon,
                    contentDescription = null,
                    modifier = Modifier.size(size).clip(CircleShape),
                )
            } else {
                Box(Modifier.size(size))
            }
        }
    }
}
