/*
 * Runs a desktop floating assistant as transparent, always-on-top utility windows: a non-focusable
 * face, a focusable chat card, and a hint bubble and a right-click menu that are built on first
 * use. Most work funnels into refresh(), which a 500 ms Swing timer calls unless the window is
 * managed, in which case the owner calls it and may pass the screen areas. refresh decides whether
 * anything may be shown, picks the layout, places the windows through layout(), then updates the
 * carried live talk, the talk notice and the bubble. Chat data and the expanded or collapsed state
 * live in FloatingAssistantState, while this class keeps the geometry: the desired face point, the
 * face and card pair, and the measured arranged box. A drag runs startDrag, then drag on each
 * pointer move, then endDrag, which leads through FloatingDragHold to savePosition and
 * storePosition, writing the place to the app preferences; after close() the disposed flag turns
 * many calls into no-ops.
 */
package com.zenmerex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresencePlaces
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.ui.assistants.PresenceLine
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.files.RemoteFiles
import java.awt.Dimension
import java.awt.Frame
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.Timer
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.PresenceStand
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.categoryNotify
import java.awt.Color
import java.awt.Window
import javax.swing.WindowConstants
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.Dictation
import kotlinx.coroutines.delay
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.PresenceAttention
import java.awt.MouseInfo
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.assistants.PresenceScale
import com.zenmerex.app.ui.chat.ChatController
import javax.swing.SwingUtilities
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import com.zenmerex.app.ui.assistants.PresenceLooked
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import com.zenmerex.app.ui.files.AppViewers
import com.zenmerex.app.ui.files.LocalRemoteFiles
import com.zenmerex.app.ui.files.LocalViewerElsewhere
import com.zenmerex.app.ui.chat.LiveTalks

/**
 * current and unlocked gate nearly every entry point, and a locked app is sent to onUnlock instead
 * of opening. onUse receives false whenever the windows are hidden or closed, and otherwise
 * whether the card is expanded. When managed is true there is no timer, and the owner drives
 * refresh and supplies the screen areas. onRead defaults to marking the session read through the
 * client, and onOpenProfile defaults to onOpenChat.
 */
class FloatingAssistantWindow(
    private val client: HappierClient,
    registry: ChatRegistry,
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
    private val account: String,
    private val current: () -> Boolean,
    private val unlocked: () -> Boolean,
    private val onOpenChat: (String) -> Unit,
    private val onUnlock: () -> Unit,
    private val onUse: (Boolean) -> Unit,
    onRead: suspend (String, Long) -> Unit = { id, seq -> client.markRead(id, seq) },
    private val onOpenProfile: (String) -> Unit = onOpenChat,
    private val remoteFiles: RemoteFiles? = null,
    private val managed: Boolean = false,
    private val initialKey: String? = null,
    private val onActivate: () -> Unit = {},
    onChoose: ((Assistants.Assistant) -> Unit)? = null,
) : AutoCloseable {

    // Учётная запись «облака» из client.creds
    private val cloudAccount = FloatingCloudIdentity.accountOf(client.creds)
    // canCompose subscribes only while presenting is allowed, the app is unlocked and the window
    // is not disposed, and returns whether it did. current applies the same guard plus
    // current().
    val state = FloatingAssistantState(
        client = client,
        registry = registry,
        prefs = desktopPrefs,
        account = account,
        canCompose = { chat ->
            val accepted = canPresent() && unlocked() && !disposed
            if (accepted) subscribeToChat(chat)
            accepted
        },
        appPrefs = prefs,
        initialKey = initialKey,
        current = { current() && unlocked() && !disposed },
        onChoose = onChoose,
    )

    // Set once by close() and never cleared; internal so other code can tell that this window is
    // finished.
    internal var disposed = false
    private var focused by mutableStateOf(false)
    // Only the switch between null and non-null changes the face bounds, because placeFace and
    // placeCollapsed size the window by whether a counter is present.
    private var inputCounter by mutableStateOf<InputCounterSnapshot?>(null)
    // The face receives this as typingStartedMs only while it is presented; otherwise it gets
    // null.
    private var typing by mutableStateOf<Long?>(null)
    private var facePresented by mutableStateOf(false)         // лицо фактически на экране
    private var buttonsAbove by mutableStateOf(false)          // подсказки показаны сверху
    // Starts true, so a first refresh that finds the window hidden neither stops avatar playback
    // nor collapses the state; those steps run only on a shown-to-hidden transition.
    private var previousHidden = true                          // предыдущий кадр скрыт
    // Last pointer position seen during a drag, in screen coordinates; null means no drag is in
    // progress, which placeArranged reads as a settled face.
    private var dragPointer: java.awt.Point? = null
    private val dragHold = FloatingDragHold()
    // Zero means a move; any other value is passed to FloatingAssistantPlacement.resize as the
    // edge being dragged.
    private var resizeEdge = 0                                // зажатый край ресайза
    // Face and card bounds of the expanded window; it is cleared whenever the face collapses, the
    // scale or docking changes, or the monitors change, so the next expanded layout builds a fresh
    // pair.
    private var pair: FloatingAssistantPlacement.PairBounds? = null // лицо и подсказки вместе
    private var desiredPoint: Point? = null                    // куда хотим при следующем появлении
    // Preference key for this window's stored position, per account and initial assistant key.
    private val place = PresencePlaces.floating(account, initialKey)
    // The stored place is read only on the first layout; dock() resets this when the face undocks,
    // so the saved place is read again.
    private var placeRead = false
    private var shownLayout by mutableStateOf(PresenceLayout.Face)
    private var restLayout by mutableStateOf(PresenceLayout.Face)   // вид лица в покое
    private var buttonsBefore by mutableStateOf(false)
    private var line by mutableStateOf<PresenceLine?>(null)
    // Wall-clock milliseconds; refresh drops the line once this time is reached or talking stops.
    private var lineUntil = 0L                                 // когда убрать реплику (мс)
    // Identity of the live talk already folded, so each newly carried talk is folded once and not
    // on every refresh.
    private var unfolded: Any? = null
    private var dockedBy: Rectangle? = null
    // Position of this face in the stack beside the docking window; zero is the lowest.
    private var dockedAt = 0
    private var docked: Boolean by mutableStateOf(false)  // лицо ушло на край
    private var news: String? = null                           // непрочитанное, пока свёрнут
    private var vertical by mutableStateOf(false)        // лицо сидит у левого/правого края (иначе — у нижнего)
    private var named by mutableStateOf(false)           // рядом с лицом написано имя ассистента
    private var arrangedBox: Dimension? = null                 // размер подсказок, под который уже подвинулись
    private var talkingNow = false                   // ассистент сейчас говорит
    // Monitor areas mapped to their display ids as of the last layout; a different map means the
    // monitors changed and the desired point must be carried over.
    private var placedOn = emptyMap<Rectangle, String?>()
    // Never focusable, so clicking the face leaves keyboard focus where it was; the card is the
    // focusable window for typing.
    private val face: ComposeWindow = makeWindow("Помощник ZenmeRex", focusable = false)
    private val card: ComposeWindow =
        makeWindow("Спросите или поручите · ZenmeRex", focusable = true)
    private var bubble: ComposeWindow? = null
    private var bubbleText by mutableStateOf<String?>(null)
    private var bubbleTitle by mutableStateOf<String?>(null)
    // Reset to 44 when the text changes; the measuring loop in the bubble content then sets the
    // real value, which layoutBubble uses.
    private var bubbleHeight = 44                              // последняя посчитанная высота подсказки
    // Long.MAX_VALUE marks a docked notice bubble that refresh clears when the face leaves that
    // state.
    private var bubbleUntil = 0L                               // когда можно убрать
    private var bubbleLocal = false
    private var bubbleQuietable = false
    private var bubblePomodoro = false
    private var pomodoro: FloatingPomodoroOwner? by mutableStateOf(null)
    private var localHint: FloatingLocalHint? = null
    private var talkWord: String? = null
    private val readySignals = FloatingReadySignals()
    private var managedAreas: List<Rectangle>? = null
    // javax.swing.Timer fires on the event thread, so refresh runs there every 500 ms; managed
    // windows rely on their owner instead.
    private val timer = if (managed) null else Timer(500) { refresh() }
    private var faceMenu: ComposeWindow? = null

    // The listeners keep state.avatarVisible in step with the face's real visibility and iconified
    // flag, and stop avatar playback when the face disappears. The first refresh places and shows
    // the windows before the timer starts.
    init {
        face.addComponentListener(object : ComponentAdapter() {
            override fun componentHidden(e: ComponentEvent) {
                if (state.avatarVisible) {
                    state.avatarVisible = false
                    state.avatarPlayback.stop()
                }
            }

            override fun componentShown(e: ComponentEvent) {
                state.avatarVisible = canPresent() && (face.extendedState and Frame.ICONIFIED) == 0
            }
        })
        face.addWindowStateListener {
            state.avatarVisible = canPresent() && face.isShowing && (face.extendedState and Frame.ICONIFIED) == 0
            if (!state.avatarVisible) {
                state.avatarPlayback.stop()
            }
        }
        face.setContent { faceContent(this) }
        card.setContent { cardContent(this, onRead) }
        // The card's focus flag feeds the ForegroundChat predicate set in subscribeToChat, so
        // notifications know whether the chat is really in front.
        card.addWindowFocusListener(object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) {
                focused = true
                onActivate()
                ForegroundChat.visibilityChanged()
            }

            override fun windowLostFocus(e: WindowEvent) {
                focused = false
                ForegroundChat.visibilityChanged()
            }
        })
        // makeWindow sets DO_NOTHING_ON_CLOSE, so a system close request only collapses the card
        // through this listener and leaves the windows alive.
        card.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                state.collapse()
                refresh()
            }
        })
        refresh()
        timer?.start()
    }

    // These fields are declared after the init block, so they are not yet set while the
    // constructor's first refresh() runs; refresh and layout must not read them.
    private var faceMenuSize = Dimension(280, 360)             // последний размер меню
    // Bumped on every opening and used as the composition key of the menu, so each opening starts
    // with fresh menu state.
    private var faceMenuOpened by mutableStateOf(0)
    // The scale the current desiredPoint was laid out for; resized compares against it to keep the
    // face centre still.
    internal var laidScale = scale

    // True when the face shows a layout other than the plain face, or while a talk is live; such
    // faces are placed by placeArranged using the measured box.
    private fun arranged(): Boolean {
        return shownLayout != PresenceLayout.Face || talkingNow
    }

    companion object {
        /**
         * Same factor that scale and PresenceContent apply to a docked face.
         */
        const val DOCKED = 0.575f
        /** Screens narrower than this (px) are compact: the bubble gets less room. */
        private const val COMPACT_WIDTH = 600
    }

    @Composable
    private fun faceContent(scope: FrameWindowScope) = scope.PresenceContent()

    @Composable
    private fun cardContent(scope: FrameWindowScope, onRead: suspend (String, Long) -> Unit) = scope.windowContent(onRead)

    /** The card's chat [chat] shows in this window, for the notifications to know it is on screen. */
    private fun subscribeToChat(chat: ChatController) {
        // The predicate is evaluated later by ForegroundChat, so it reports the focus and
        // visibility at that moment; nothing is registered when the chat has no session id yet.
        chat.sessionId.value?.let { sid -> ForegroundChat.showInWindow(card, sid) { focused && card.isVisible } }
    }

    /** The card: the chat with the chosen assistant, or the list of assistants. */
    @Composable
    private fun localsContent(onRead: suspend (String, Long) -> Unit) = FloatingAssistantContent(
        state = state,
        prefs = prefs,
        onRead = onRead,
        onOpenChat = { openChat(it) },
        onOpenProfile = { openProfile(it) },
        onClose = { state.collapse(); refresh() },
        onResize = { edge, at -> dragFrom(edge, at) },
        onResizeTo = { drag() },
        onResizeEnd = { endDrag() },
    )

    // Every window of the assistant is built here: undecorated, transparent, always on top, and
    // not grabbing focus when shown, so appearing never interrupts typing elsewhere.
    private fun makeWindow(label: String, focusable: Boolean): ComposeWindow = ComposeWindow().apply {
        title = label
        isUndecorated = true
        type = Window.Type.UTILITY
        isAlwaysOnTop = true
        focusableWindowState = focusable
        isAutoRequestFocus = false
        isResizable = false
        background = Color(0, 0, 0, 0)
        isTransparent = true
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        addComponentListener(object : ComponentAdapter() {})
    }

    // Runs only for the current, live window; after updating the desktop preference through
    // showFloating it goes through open, which applies the remaining checks.
    fun restore() {
        if (!current() || disposed) return
        desktopPrefs.showFloating()
        open()
    }

    fun toggle() {
        if (state.expanded) {
            state.collapse()
            refresh()
        } else {
            open()
        }
    }

    // Order matters: a locked app goes to onUnlock, a hidden assistant returns silently, and the
    // bubble is cleared before the state opens. The refresh then shows the card, and the
    // microphone starts only if the card really became visible.
    fun open(mic: Boolean = false, primaryMic: Boolean = false) {
        if (!current() || disposed) return
        if (!unlocked()) {
            onUnlock()
            return
        }
        if (FloatingAssistantWindows.hidden(desktopPrefs)) return
        onActivate()
        clearBubble()
        state.open()
        refresh()
        if (card.isVisible) {
            card.toFront()
            card.requestFocus()
            if (mic) {
                if (primaryMic) state.startPrimaryMic() else state.startMic()
            }
        }
    }

    fun hide() {
        state.hide()
        refresh()
    }

    // The menu window is made on first use and reused; it is laid out before being shown so it
    // never flashes at a stale position.
    private fun openFaceMenu() {
        if (!current() || disposed || FloatingAssistantWindows.hidden(desktopPrefs)) return
        if (!unlocked()) {
            onUnlock()
            return
        }
        clearBubble()
        val menu = faceMenu ?: makeWindow("Меню помощника · ZenmeRex", true).also { m ->
            faceMenu = m
            // The menu closes as soon as it loses focus.
            m.addWindowFocusListener(object : WindowAdapter() {
                override fun windowLostFocus(e: WindowEvent) {
                    closeFaceMenu()
                }
            })
            m.setContent { faceMenuContent() }
        }
        faceMenuOpened += 1
        layoutFaceMenu()
        menu.isVisible = true
        menu.toFront()
        menu.requestFocus()
    }

    internal fun closeFaceMenu() {
        faceMenu?.isVisible = false
    }

    // Puts the menu left of the face if it fits on the monitor, otherwise to its right.
    private fun layoutFaceMenu() {
        val menu = faceMenu ?: return
        val f = face.bounds
        val areas = areas()
        if (areas.isEmpty()) return
        val area = FloatingAssistantPlacement.monitor(Point(f.x + f.width / 2, f.y + f.height / 2), areas)
        val w = faceMenuSize.width
        val h = faceMenuSize.height
        // Example: face at x 1000, width 88, menu width 280 on a monitor starting at 0 gives x
        // 720, to the left. With the face at x 100, 100 − 280 is off the monitor, so the menu goes
        // right at 188, pulled back if it would pass the right edge.
        val x = if (f.x - w >= area.x) f.x - w else minOf(f.x + f.width, area.x + area.width - w)
        // The menu's bottom lines up with the face's bottom; maxOf keeps the clamp range valid
        // when the menu is taller than the monitor, pinning it to the top.
        val y = (f.y + f.height - h).coerceIn(area.y, maxOf(area.y, area.y + area.height - h))
        menu.bounds = Rectangle(x, y, w, h)
    }

    // Writes only on a change, so the state does not trigger a recomposition for an equal value.
    fun feelTyping(presses: Long?) {
        if (!disposed && typing != presses) {
            typing = presses
        }
    }

    // Only showing or removing the counter changes the window size, so a full refresh runs just
    // then; other snapshots only recompose the face.
    fun showInputCounter(snapshot: InputCounterSnapshot?) {
        if (disposed) return
        val layoutChanged = (inputCounter == null) != (snapshot == null)
        inputCounter = snapshot
        if (layoutChanged) refresh()
    }

    // A docked face is drawn smaller.
    private val scale: Float
        get() = prefs.presenceScale() * (if (docked) 0.575f else 1f)

    // Edge of the square face in pixels: 88 at scale 1.
    private val side: Int
        get() = FloatingAssistantPlacement.scaled(88, scale)

    // Keeps the face centred on the same spot when its size changes.
    internal fun resized(scale: Float) {
        val was = FloatingAssistantPlacement.scaled(88, laidScale)
        val now = FloatingAssistantPlacement.scaled(88, scale)
        desiredPoint = desiredPoint?.let { Point(it.x + was / 2 - now / 2, it.y + was / 2 - now / 2) }
        laidScale = scale
        arrangedBox = null
        pair = null
        refresh()
    }

    // The pair keeps its own face size but takes the fitted location, so later drags and recovery
    // start from where the face really is.
    private fun placeFace(base: Rectangle) {
        val fitted = FloatingCounterPresentation.bounds(base, inputCounter != null, areas(), scale)
        if (face.bounds != fitted) face.bounds = fitted
        pair = pair?.let { it.copy(face = Rectangle(fitted.x, fitted.y, it.face.width, it.face.height)) }
    }

    // Also records whether the counter buttons go above the face and stores the avatar's own
    // position as the point to return to.
    private fun placeCollapsed(avatar: Rectangle) {
        val placed = FloatingAssistantPlacement.collapsed(avatar, inputCounter != null, areas(), scale)
        if (face.bounds != placed.window) face.bounds = placed.window
        buttonsAbove = placed.buttonsAbove
        desiredPoint = placed.avatar
    }

    // settled is false during a drag; only a settled face recomputes vertical, and only then may a
    // corner stand or an auto vertical pill snap to a monitor side. Without a measured box the
    // face size is used.
    private fun placeArranged(anchor: Point, areas: List<Rectangle>, settled: Boolean, on: Rectangle? = null) {
        val f = side
        val box = arrangedBox ?: Dimension(f, f)
        val centre = Point(anchor.x + f / 2, anchor.y + f / 2)
        val monitor = on ?: FloatingAssistantPlacement.monitor(centre, areas)
        val here = FloatingAssistantPlacement.point(Rectangle(anchor, Dimension(f, f)), areas) { it.toString() }
        if (settled) vertical = pillVertical(here)
        val pressed = settled && vertical && prefs.presencePillWay() == PillWay.Auto
        // Unfolding covers a layout that differs from the resting one, and a plain face that is
        // talking.
        val unfolding = shownLayout != restLayout || talkingNow && shownLayout == PresenceLayout.Face
        val work = FloatingAssistantPlacement.workArea(monitor)
        val bounds = if (unfolding) {
            // Grows away from the nearest monitor edges, keeping the face corner in place.
            FloatingAssistantPlacement.clamp(
                Rectangle(
                    if (centre.x > monitor.centerX) anchor.x + f - box.width else anchor.x,
                    if (centre.y > monitor.centerY) anchor.y + f - box.height else anchor.y,
                    box.width,
                    box.height,
                ),
                work,
            )
        } else if (settled && (shownLayout == PresenceLayout.Comm || prefs.presenceStand() == PresenceStand.Corner)) {
            FloatingAssistantPlacement.inCorner(here, box, work)
        } else {
            FloatingAssistantPlacement.clamp(
                Rectangle(centre.x - box.width / 2, centre.y - box.height / 2, box.width, box.height),
                monitor,
            ).apply {
                if (pressed) {
                    // A pressed pill goes flush to the left or right monitor edge, whichever is
                    // nearer the face centre.
                    x = if (centre.x < monitor.centerX) monitor.x else monitor.x + monitor.width - width
                }
            }
        }
        if (face.bounds != bounds) face.bounds = bounds
        buttonsAbove = false
        // Tells the face to put its buttons before the content when the box sits right of the
        // monitor centre.
        buttonsBefore = bounds.centerX > monitor.centerX
        // While unfolded the remembered point stays at the face corner, so folding back returns
        // the face there; otherwise it becomes the square centred in the placed bounds.
        desiredPoint = if (unfolding) {
            FloatingAssistantPlacement.clamp(Rectangle(anchor, Dimension(f, f)), monitor).location
        } else {
            Point(bounds.x + bounds.width / 2 - f / 2, bounds.y + bounds.height / 2 - f / 2)
        }
    }

    // Stacks docked faces upwards beside the window they are docked to.
    private fun placeDocked(by: Rectangle, index: Int, areas: List<Rectangle>) {
        val monitor = FloatingAssistantPlacement.monitor(Point(by.centerX.toInt(), by.centerY.toInt()), areas)
        val w = side
        val h = side
        val gap = 8
        val x = if (by.centerX > monitor.centerX) by.x - w - gap else by.x + by.width + gap
        // Example: with side 50, gap 8 and index 1 beside a window whose bottom is at 800, y = 800
        // − 50 − 58 = 692, one step above index 0.
        val y = by.y + by.height - h - index * (h + gap)
        val bounds = FloatingAssistantPlacement.clamp(
            Rectangle(x, y, w, h),
            FloatingAssistantPlacement.workArea(monitor),
        )
        if (face.bounds != bounds) face.bounds = bounds
        buttonsAbove = false
        desiredPoint = bounds.location
    }

    // Records where and at which index to dock, but does not refresh; the next refresh lays it
    // out. Only a real change of docked state clears the measured geometry.
    fun dock(by: Rectangle?, index: Int = 0) {
        if (disposed) return
        val now = by != null
        dockedBy = by
        dockedAt = index
        if (docked != now) {
            docked = now
            arrangedBox = null
            pair = null
            if (!now) placeRead = false
        }
    }

    // Null whenever the face is not actually presented, so callers can skip hidden faces.
    fun faceBounds(): Rectangle? = face.bounds.takeIf { facePresented && face.isVisible }

    // Only messages of the primary session are kept; the first non-blank line, trimmed and cut to
    // 160 characters, becomes the news shown on a docked face.
    fun note(message: TrayMessage) {
        if (state.primary()?.session?.id != message.sessionId) return
        news = message.text.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?.take(160)
    }

    fun forget() {
        news = null
    }

    // Expiry is not timed here: refresh clears the line once lineUntil passes or talking stops.
    internal fun showLine(next: PresenceLine?, ms: Long = 8000L) {
        if (disposed) return
        line = next
        lineUntil = System.currentTimeMillis() + ms
    }

    // Only pills can be vertical; a stored place wins over the current point when asking the pill
    // direction.
    private fun pillVertical(here: PresencePoint): Boolean {
        if (shownLayout != PresenceLayout.Pill) return false
        val way = prefs.presencePillWay()
        val point = prefs.presencePlace(place) ?: here
        return way.vertical(point)
    }

    // Refreshes with freshly read screen areas first, which replace the stored areas only for
    // managed windows. Returns false when the face may not be shown.
    fun raisePair(): Boolean {
        if (disposed) return false
        refresh(screens = FloatingAssistantPlacement.screenAreas())
        if (!canPresent()) return false
        onActivate()
        face.toFront()
        if (card.isVisible) {
            card.toFront()
            card.requestFocus()
        }
        return true
    }

    // True only when the face window is visible, besides the account, lock and desktop preference
    // checks.
    fun canPresent(): Boolean =
        current() && !disposed && face.isVisible && unlocked() &&
            desktopPrefs.floatingEnabled && !desktopPrefs.floatingClosed

    // The card reports a visible session only if it is shown and previews of assistant
    // notifications are enabled.
    fun visibleSessionId(): String? = state.visibleSessionId(
        card.isVisible && canPresent() &&
            !FloatingAssistantWindows.hidden(desktopPrefs) &&
            prefs.categoryNotify(NotifyCategory.Assistants).preview
    )

    // readySignals decides whether the message is consumed; the bubble is offered only for the
    // primary session when ready bubbles are enabled and allowed. An empty text falls back to a
    // fixed phrase.
    fun offer(message: TrayMessage): Boolean {
        val own = state.primary()?.session?.id == message.sessionId
        val allowed = own && desktopPrefs.floatingReadyBubble && bubbleAllowed()
        return readySignals.accept(message, allowed, state.expanded || state.listOpen) {
            val text = message.text.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
                ?.take(160)
                ?: "Ответ ассистента готов!"
            showBubble(text, false)
        }
    }

    // Requires a primary session, notification and preview enabled, not quiet, not hidden, and the
    // account policy allowing the session. A visible app with silent foreground notifications also
    // suppresses bubbles.
    private fun bubbleAllowed(): Boolean {
        val notify = prefs.categoryNotify(
            NotifyCategory.Assistants,
        )
        val row = state.primary()?.session?.id ?: return false
        val active = ForegroundChat.isAppVisible() &&
            prefs.foregroundNotifications == "silent"
        val policy = NotifyPolicy.of(client.accountSettings.value)
        return canPresent() &&
            notify.enabled &&
            notify.preview &&
            !active &&
            !desktopPrefs.floatingQuiet() &&
            policy.allows(
                row,
                NotifyPolicy.Kind.Other,
                false,
            ) && !FloatingAssistantWindows.hidden(desktopPrefs)
    }

    // A missing controller counts as not busy, through the == true comparison on a null result.
    fun localVoiceBusy(): Boolean = state.controller()
        ?.let {
            state.recording() ||
                it.dictation.value is Dictation.Recording ||
                it.dictation.value is Dictation.Transcribing ||
                it.speakerState?.value is Speaker.State.Busy
        } == true

    // Idle means no expanded card, a primary session not working, no attention, an empty composer
    // with no attachments, and no voice activity.
    private fun localHintIdle(): Boolean = state.controller()
        ?.let {
            bubbleAllowed() &&
                !state.expanded &&
                state.primary()?.session?.isWorking == false &&
                state.attentionIds().isEmpty() &&
                it.text.value.text.isBlank() &&
                it.attachments.value.isEmpty() &&
                !localVoiceBusy()
        } == true

    // Also needs no bubble on screen and the quiet period for local hints to have passed.
    fun localHintAvailable(): Boolean = localHintIdle() && bubbleText == null &&
        System.currentTimeMillis() >= desktopPrefs.floatingLocalHintsQuietUntil

    // Acts only while a local hint bubble is shown, and clears it as soon as any condition for it
    // fails, including a hint that no longer matches the cloud library snapshot.
    fun refreshLocalCloud(allowed: Boolean) {
        if (bubbleLocal && bubbleText != null) {
            val hint = localHint
            val snapshot = desktopPrefs.cloudLibrary.state.value
            if (
                !allowed ||
                !localHintIdle() ||
                !desktopPrefs.floatingLocalHints ||
                snapshot.issue != null ||
                hint == null ||
                hint.identity.assistantKey != state.primaryKey ||
                !hint.valid(
                    System.currentTimeMillis(),
                    bubbleUntil,
                    snapshot.collection(hint.identity),
                )
            ) {
                clearBubble()
            }
        }
    }

    // The hint must belong to this account's cloud identity and the current primary assistant; a
    // missing primary key is compared as the empty key.
    fun showLocalHint(hint: FloatingLocalHint) {
        val active = localHintAvailable() &&
            hint.identity == FloatingCloudIdentity(
                cloudAccount,
                state.primaryKey.orEmpty(),
            )
        if (active) {
            localHint = hint
            showBubble(
                text = "Локальная подсказка · ${hint.entry.text}",
                local = true,
                until = hint.until(System.currentTimeMillis()),
            )
        }
    }

    // Picks at most one notice for the current talk: nothing when the talk is unavailable,
    // otherwise its own notice, then a screen look from the last four seconds, then an ended note.
    private fun sayTalkWord() {
        val line = state.talks.current.value
            ?.takeIf { it.sessionId == state.talkSessionId() }
        val phase = line?.talk?.phase?.value
        val ended = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable
        val look = state.talks.looked.value
            ?.takeIf { line != null && System.currentTimeMillis() - it.at < 4_000L }
        val text = when {
            phase == MachineTalk.Phase.Unavailable -> null
            line == null -> null
            else -> line.talk.notice.value
                ?: when {
                    look != null ->
                        "Ассистент посмотрел на экран" +
                            look.why?.let { ": $it" }.orEmpty()

                    ended -> "Разговор закончен"
                    else -> null
                }
        }
        // Deduplicated against the last word, which is recorded even when the face is not
        // presented, so the same notice is not repeated on a later refresh.
        if (text == talkWord) return
        talkWord = text
        if (text != null && facePresented) {
            // The communication layout shows it as a line beside the face; other layouts use a
            // bubble or the card.
            if (shownLayout == PresenceLayout.Comm) {
                showLine(PresenceLine(null, text), 6_000L)
            } else {
                tellOwn(text, 6_000L)
            }
        }
    }

    // Compared by identity, so only a different owner object replaces the shown one.
    fun showPomodoro(owner: FloatingPomodoroOwner?) {
        if (!disposed && pomodoro !== owner) {
            pomodoro = owner
        }
    }

    fun showName(on: Boolean) {
        if (!disposed && named != on) {
            named = on
        }
    }

    fun tellPomodoro(text: String) {
        if (!desktopPrefs.floatingQuiet()) {
            tellOwn(text, 12_000L, quietable = true)
        }
    }

    // An expanded card receives the text as an explanation; a collapsed face shows a bubble drawn
    // with the pomodoro layout. quietable is set after showBubble because showBubble resets it.
    private fun tellOwn(text: String, millis: Long, quietable: Boolean = false) {
        if (!disposed && canPresent() && !FloatingAssistantWindows.hidden(desktopPrefs)) {
            if (state.expanded) {
                state.explain(text)
            } else {
                showBubble(text, local = false, until = System.currentTimeMillis() + millis, pomodoro = true)
                bubbleQuietable = quietable
            }
        }
    }

    // Returns whether the bubble is visible with text after layout. The window is made once and
    // reused for every later bubble.
    private fun showBubble(
        text: String,
        local: Boolean,
        until: Long = System.currentTimeMillis() + 6_000,
        pomodoro: Boolean = false,
    ): Boolean {
        if (bubble == null) {
            val window = makeWindow(
                label = "Подсказка помощника · ZenmeRex",
                focusable = false,
            )
            window.setContent {
                // The bubble window is built once and reused, so its content reads the current bubble fields.
                val text = bubbleText ?: return@setContent
                val local = bubbleLocal
                val pomodoro = bubblePomodoro
                // Loops until the effect is cancelled by a key change or by leaving composition,
                // updating bubbleHeight every 250 ms from the monitor under the bubble.
                LaunchedEffect(window, text, local, pomodoro) {
                    val active = bubbleText
                    while (active != null) {
                        val area = FloatingAssistantPlacement.screenAt(
                            window.bounds.location,
                            areas(),
                        )
                        // A missing monitor counts as compact. Example: a wide screen with a
                        // pomodoro bubble gives 184 + 28 = 212 pixels.
                        val progress = area?.let {
                            (
                                it.width < COMPACT_WIDTH
                                )
                        } != false
                        bubbleHeight = (
                            (if (progress) 104 else 184) +
                                if (pomodoro) 28 else 0
                            )
                        delay(250)
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp)
                        .clickable {
                            val now = System.currentTimeMillis()
                            if (local && now >= bubbleUntil) {
                                open()
                            } else {
                                clearBubble()
                                if (local) {
                                    FloatingAssistantWindows.suppressLocalCloud(
                                        desktopPrefs,
                                        now,
                                    )
                                } else if (pomodoro && bubbleQuietable) {
                                    desktopPrefs.floatingQuietUntil =
                                        if (text.contains("отдых")) {
                                            System.currentTimeMillis() +
                                                FloatingAssistantWindows.QUIET_BREAK
                                        } else {
                                            System.currentTimeMillis() +
                                                30L * 60L * 1000L
                                        }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        shape = MaterialTheme.shapes.medium,
                        shadowElevation = 4.dp,
                    ) {
                        BoxWithConstraints(
                            modifier = Modifier
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                .heightIn(max = 144.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The text area gets 104 dp in narrow windows and 160 dp otherwise,
                            // under the outer 144 dp cap.
                            val height = if (maxWidth < 520.dp) 104.dp else 160.dp
                            Column(
                                modifier = Modifier.heightIn(max = height),
                                verticalArrangement =
                                    Arrangement.spacedBy(4.dp),
                            ) {
                                if (pomodoro) {
                                    PomodoroTimer(
                                        owner = { this@FloatingAssistantWindow.pomodoro },
                                        title = text,
                                    )
                                } else {
                                    Text(
                                        text = text,
                                        style = MaterialTheme.typography.labelLarge,
                                        maxLines = 4,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            bubble = window
        }
        // A new text starts from the minimal height until it is measured again.
        if (bubbleText != text) bubbleHeight = 44
        if (!local) localHint = null
        bubbleLocal = local
        bubblePomodoro = pomodoro
        // Reset for every bubble, so only callers that set it afterwards make a bubble quietable.
        bubbleQuietable = false
        bubbleText = text
        bubbleUntil = until
        layoutBubble()
        return bubble?.isVisible == true && bubbleText != null
    }

    // Hides the window without disposing it, so the next showBubble can reuse it.
    private fun clearBubble() {
        bubbleText = null
        localHint = null
        bubble?.isVisible = false
    }

    // The card's bounds are passed only while it is visible, so the bubble avoids it; no monitors
    // or no fitting spot clears the bubble.
    private fun layoutBubble() {
        val popup = bubble ?: return
        val text = bubbleText ?: return
        if (text.isEmpty()) return
        val areas = areas()
        if (areas.isEmpty()) {
            clearBubble()
            return
        }
        val bounds = FloatingHintPlacement.bounds(
            face.bounds,
            areas,
            bubbleHeight,
            card.bounds.takeIf { card.isVisible },
        )
        if (bounds == null) {
            clearBubble()
        } else {
            popup.bounds = bounds
            popup.isVisible = true
        }
    }

    // Managed windows use the areas their owner supplied, once any were given.
    private fun areas(): List<Rectangle> = managedAreas
        ?: FloatingAssistantPlacement.screenAreas()

    // The stored presence place comes first. Otherwise an older "x,y" string is read: the
    // per-assistant one, or the global one only when no initial key is set. It is migrated into
    // the presence place and returned.
    private fun readPlace(areas: List<Rectangle>): Point? {
        prefs.presencePlace(place)?.let {
            return FloatingAssistantPlacement.at(
                it,
                Dimension(side, side),
                areas,
            )
        }
        val legacy = initialKey
            ?.let { desktopPrefs.floatingPoint(account, it) }
            ?: desktopPrefs.floatingPosition.takeIf { initialKey == null }
        // Example: "120,340" gives Point(120, 340); "abc,5" leaves one number and yields null.
        val point = legacy
            ?.split(',')
            ?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }
            ?.let { Point(it[0], it[1]) }
            ?: return null
        prefs.setPresencePlace(
            place,
            FloatingAssistantPlacement.point(
                Rectangle(point, Dimension(88, 88)),
                areas,
            ),
        )
        return point
    }

    // Does nothing without monitors. The first call reads the stored place; later calls carry the
    // point over when the monitor map changes.
    private fun layout() {
        val areas = areas()
        if (areas.isEmpty()) return
        val monitors = areas.associateWith { FloatingAssistantPlacement.displayOf(it) }
        if (!placeRead) {
            placeRead = true
            desiredPoint = readPlace(areas)
        } else if (placedOn.isNotEmpty() && placedOn != monitors) {
            // The monitors changed: carry the desired point over to the new layout.
            val was = placedOn
            desiredPoint = desiredPoint?.let { p ->
                val face = Dimension(side, side)
                FloatingAssistantPlacement.at(
                    FloatingAssistantPlacement.point(Rectangle(p, face), was.keys.toList()) { was.getValue(it) },
                    face,
                    areas,
                    { monitors.getValue(it) },
                )
            }
            pair = null
        }
        placedOn = monitors
        // Without a place, start near the bottom-right corner of the first work area.
        val at = desiredPoint
            ?: (FloatingAssistantPlacement.workAreas().firstOrNull() ?: areas.first()).let {
                // Example: a 1920 × 1040 work area at the origin gives the point (1808, 880).
                Point(it.x + it.width - 112, it.y + it.height - 160)
            }
        // 44 is half of the unscaled 88 face, so the monitor is picked by the face centre.
        val area = FloatingAssistantPlacement.monitor(Point(at.x + 44, at.y + 44), areas)
        // Collapsed faces drop the pair and are placed docked, as a plain face, or as an arranged
        // box, in that order.
        if (!state.expanded) {
            pair = null
            val by = dockedBy
            if (docked && by != null) {
                placeDocked(by, dockedAt, areas)
                return
            }
            if (!arranged()) {
                placeCollapsed(FloatingAssistantPlacement.clamp(Rectangle(at, Dimension(side, side)), area))
            } else {
                placeArranged(at, areas, dragPointer == null)
            }
            return
        }
        // The first expanded layout builds the pair from the saved card size, or 420 wide by the
        // smaller of 560 and 80% of the monitor height; later layouts recover the existing pair.
        val previous = pair
        val fitted = if (previous == null) {
            val initialFace = FloatingAssistantPlacement.clamp(Rectangle(at, Dimension(side, side)), area)
            // The saved card size is "width,height" with both positive.
            val saved = desktopPrefs.floatingSize(account, state.primaryKey)
                ?.split(',')
                ?.mapNotNull { it.toIntOrNull() }
                ?.takeIf { it.size == 2 && it.all { n -> n > 0 } }
            val size = saved?.let { Dimension(it[0], it[1]) }
                ?: Dimension(420, minOf(560, (area.height * 0.8).toInt()))
            val initialCard = FloatingAssistantPlacement.card(initialFace, size, area)
            FloatingAssistantPlacement.expanded(initialCard, initialFace.y, initialFace.x < initialCard.x, area, side)
        } else {
            FloatingAssistantPlacement.recover(previous, areas, at)
        }
        pair = fitted
        if (card.bounds != fitted.card) card.bounds = fitted.card
        placeFace(fitted.face)
        desiredPoint = fitted.face.location
    }

    // A docked, collapsed face cannot be dragged. A hold still following a previous release is
    // cancelled and saved first, so its position is not lost.
    private fun startDrag(pressed: Point?, edge: Int = 0) {
        if (docked && !state.expanded) return
        if (dragHold.following) {
            dragHold.cancel()
            savePosition()
        }
        resizeEdge = edge
        dragPointer = pressed ?: MouseInfo.getPointerInfo()?.location
    }

    // FloatingDragHold decides when the release ends; its callbacks guard against a window closed
    // in the meantime.
    private fun endDrag() {
        dragHold.released(
            { if (!disposed) drag() },
            { if (!disposed) savePosition() },
        )
    }

    // Moves by the pointer's change since the last call, then stores the new pointer. Expanded
    // windows move or resize the pair; collapsed faces move from the desired point.
    private fun drag() {
        val pointer = dragPointer ?: return
        val now = MouseInfo.getPointerInfo()?.location ?: return
        val delta = Point(now.x - pointer.x, now.y - pointer.y)
        dragPointer = now
        val areas = areas()
        if (areas.isEmpty()) return
        val area = FloatingAssistantPlacement.monitor(now, areas)
        val previous = pair
        if (state.expanded && previous != null) {
            val moved = if (resizeEdge != 0) {
                FloatingAssistantPlacement.resize(previous, resizeEdge, delta, areas)
            } else {
                FloatingAssistantPlacement.move(previous, delta, areas, now)
            }
            pair = moved
            placeFace(moved.face)
            card.bounds = moved.card
            desiredPoint = face.location
        } else {
            val from = desiredPoint ?: face.location
            if (!arranged()) {
                placeCollapsed(
                    FloatingAssistantPlacement.clamp(
                        Rectangle(from.x + delta.x, from.y + delta.y, side, side),
                        area,
                    ),
                )
            } else {
                placeArranged(Point(from.x + delta.x, from.y + delta.y), areas, false, area)
            }
        }
    }

    // Ends the drag, settles an expanded pair onto the monitors, then stores the place. Only a
    // resize saves the card size, as "width,height".
    private fun savePosition() {
        dragPointer = null
        val resized = resizeEdge != 0
        resizeEdge = 0
        pair?.let { previous ->
            val areas = areas()
            if (areas.isNotEmpty()) {
                val settled = FloatingAssistantPlacement.settle(previous, areas)
                pair = settled
                placeFace(settled.face)
                card.bounds = settled.card
                desiredPoint = settled.face.location
            }
        }
        storePosition()
        if (resized) {
            pair?.card?.let {
                desktopPrefs.setFloatingSize(account, state.primaryKey, "${it.width},${it.height}")
            }
        }
        // Arranged faces are laid out again now that the drag is over, so settled-only rules such
        // as snapping apply.
        if (!state.expanded && arranged()) refresh()
    }

    // Nothing is stored without a desired point or monitors.
    private fun storePosition() {
        desiredPoint?.let { p ->
            val areas = areas()
            if (areas.isNotEmpty()) {
                val b = face.bounds
                // An auto pill is stored by its offset, size and the monitor size and display,
                // using the real window bounds; other faces store the square at the desired point.
                if (!state.expanded && shownLayout == PresenceLayout.Pill &&
                    prefs.presencePillWay() == PillWay.Auto && b.width > 0
                ) {
                    // An auto pill is stored relative to the monitor under its centre.
                    val area = FloatingAssistantPlacement.monitor(Point(b.centerX.toInt(), b.centerY.toInt()), areas)
                    prefs.setPresencePlace(
                        place,
                        PresencePoint.putDown(
                            (b.x - area.x).toFloat(),
                            (b.y - area.y).toFloat(),
                            b.width.toFloat(),
                            b.height.toFloat(),
                            area.width.toFloat(),
                            area.height.toFloat(),
                            FloatingAssistantPlacement.displayOf(area),
                        ),
                    )
                } else {
                    prefs.setPresencePlace(
                        place,
                        FloatingAssistantPlacement.point(Rectangle(p, Dimension(side, side)), areas),
                    )
                }
            }
        }
    }

    /**
     * Shows or hides the face and card from the current preferences and state.
     * [blocked] overrides the hidden check; [screens] replaces the managed areas
     * when this window is managed.
     */
    fun refresh(blocked: Boolean? = null, screens: List<Rectangle>? = null) {
        if (disposed) return
        // A null screens argument keeps the previously supplied areas.
        if (managed) managedAreas = screens ?: managedAreas
        // Restricted covers the account, lock, enabled preference and hidden checks; a closed
        // assistant is also hidden, though not restricted.
        val restricted = !current() || !unlocked() || !desktopPrefs.floatingEnabled ||
            (blocked ?: FloatingAssistantWindows.hidden(desktopPrefs))
        val hidden = restricted || desktopPrefs.floatingClosed
        if (hidden) {
            facePresented = false
            state.avatarVisible = false
            // Both steps run only on the transition from shown to hidden, which previousHidden
            // tracks.
            if (!previousHidden) state.avatarPlayback.stop()
            if (!previousHidden) state.collapse()
            face.isVisible = false
            card.isVisible = false
            focused = false
            onUse(false)
        } else {
            // A docked face always rests as a plain face; a changed layout invalidates the
            // measured box.
            val rest = if (docked) PresenceLayout.Face else prefs.presenceLayout(PresenceLayout.Face)
            if (rest != restLayout) { restLayout = rest; arrangedBox = null }
            // Docked faces always use the face layout.
            val layoutNow = if (docked) rest else state.shownLayout(rest)
            if (layoutNow != shownLayout) { shownLayout = layoutNow; arrangedBox = null }
            // A docked face is never treated as talking.
            talkingNow = !docked && state.talking()
            // A failed layout hides the assistant instead of failing the refresh.
            runCatching { layout() }.onFailure {
                AppLog.w("FloatingAssistant", "monitor layout unavailable", it)
                facePresented = false
                state.talks.carry(this, null)
                state.avatarVisible = false
                state.avatarPlayback.stop()
                state.collapse()
                clearBubble()
                face.isVisible = false
                card.isVisible = false
                focused = false
                onUse(false)
                previousHidden = true
                return
            }
            if (!face.isVisible) face.isVisible = true
            facePresented = true
            // The avatar counts as visible only when the face is showing and not iconified.
            state.avatarVisible = face.let { it.isShowing && it.extendedState and Frame.ICONIFIED == 0 }
            if (state.expanded) state.bind()
            // The card follows the expanded state; the composable re-binds the state before
            // showing it.
            if (card.isVisible != state.expanded) card.isVisible = state.expanded
            if (desktopPrefs.floatingAboveTaskbar) {
                FloatingAssistantWindows.keepAboveTaskbar(face)
                if (card.isVisible) FloatingAssistantWindows.keepAboveTaskbar(card)
            }
            onUse(state.expanded)
        }
        previousHidden = hidden
        // The face carries the live talk only while it is presented and not docked.
        val docking = state.talkSessionId()
        state.talks.carry(
            this,
            if (docking != null && facePresented && !docked) docking else null,
        )
        // A newly carried live talk of this session starts folded.
        (state.talks.current.value as LiveTalks.Live?)?.let { live ->
            if (facePresented && !docked && live.sessionId == state.talkSessionId() && live !== unfolded) {
                unfolded = live
                live.expanded.value = false
            }
        }
        // The line expires with its time or when talking stops.
        line?.let { if (System.currentTimeMillis() >= lineUntil || !state.talking()) line = null }
        sayTalkWord()
        // A docked, collapsed face shows news or the primary session's attention as a bubble.
        if (docked && facePresented && !state.expanded && !desktopPrefs.floatingQuiet()) {
            val habla = state.primary()
            val reason = habla?.session?.id?.let { state.attention()[it] }
            // News is used only while bubbles are allowed; otherwise the primary session's
            // attention reason picks the text.
            val line = news?.takeIf { bubbleAllowed() } ?: when (reason) {
                PresenceAttention.Question, PresenceAttention.HeldMessage -> "Ждёт вашего решения"
                PresenceAttention.Failure -> "Ошибка в чате"
                else -> if (reason != null) "Новое сообщение" else null
            }
            // Shown only when the text or title changed, with no expiry and the pomodoro flag, so
            // the ready-bubble setting and bubbleAllowed do not remove it below.
            if (habla != null && line != null && (bubbleText != line || bubbleTitle != habla.name)) {
                bubbleTitle = habla.name
                showBubble(line, false, Long.MAX_VALUE, true)
            }
        } else if (bubbleTitle != null) {
            bubbleTitle = null
            // Only the docked notice, marked by the endless expiry, is removed here; other bubbles
            // keep their own timing.
            if (bubbleUntil == Long.MAX_VALUE) clearBubble()
        }
        if (bubbleText != null) {
            // Pomodoro bubbles are never disabled by the bubble settings.
            val disabled = if (bubblePomodoro) {
                false
            } else if (bubbleLocal) {
                !desktopPrefs.floatingLocalHints
            } else {
                !desktopPrefs.floatingReadyBubble
            }
            // Any bubble goes when the windows are hidden, the card expands, its setting is off,
            // its time passed, bubbles are not allowed, or a quietable one meets quiet mode.
            if (hidden || state.expanded || disabled ||
                System.currentTimeMillis() >= bubbleUntil ||
                (!bubblePomodoro && !bubbleAllowed()) ||
                (bubbleQuietable && desktopPrefs.floatingQuiet())
            ) {
                clearBubble()
            } else layoutBubble()
        }
    }

  // A locked app is sent to onUnlock; otherwise the card collapses before the chat is opened
  // elsewhere.
  private fun openChat(id: String) {
    if (!current() || !unlocked()) {
      onUnlock()
      return
    }

    state.collapse()
    refresh()
    onOpenChat(id)
  }

  // Runs on a later event-thread turn, outside composition. Example: a measured 200 × 60 at size
  // 1.5 becomes 300 × 90 if scaled multiplies; only a changed box triggers a refresh, and only
  // while collapsed.
  private fun arrange(size: Float, w: Int, h: Int) {
    SwingUtilities.invokeLater {
      val box = Dimension(
        FloatingAssistantPlacement.scaled(w, size),
        FloatingAssistantPlacement.scaled(h, size),
      )
      if (!disposed && arrangedBox != box) {
        arrangedBox = box
        if (!state.expanded) refresh()
      }
    }
  }

  // The new scale reaches the face through the presence look, which calls resized.
  private fun zoom(up: Boolean) {
    prefs.setPresenceScale(PresenceScale.zoom(prefs.presenceScale(), up))
  }

  @Composable
  private fun content(size: Float) {
    FloatingAssistantFace(
      state = state,
      onClick = { open() },
      onRightClick = { openFaceMenu() },
      onDrag = { startDrag(it) },
      onDragTo = { drag() },
      onDragEnd = { endDrag() },
      onToggle = { toggle() },
      inputPresenting = if (facePresented) inputCounter else null,
      counterTop = buttonsAbove,
      pomodoro = pomodoro?.pomodoro?.state,
      onOpenChat = { openChat(it) },
      restLayout = if (docked) PresenceLayout.Face else restLayout,
      vertical = vertical,
      named = named,
      onSize = { w, h -> arrange(size, w, h) },
      onMenu = { openFaceMenu() },
      zoom = { zoom(it) },
      typingStartedMs = if (facePresented) typing else null,
      line = line,
      counterBefore = buttonsBefore,
      placing = docked,
    )
  }

  // Idempotent: a second call returns at once. The talk and state are released before disposed is
  // set and the windows are disposed, and onUse(false) is reported last.
  override fun close() {
    if (disposed) return
    state.talks.carry(this, null)
    state.dispose()
    ForegroundChat.hideInWindow(card)
    facePresented = false
    disposed = true
    dragHold.cancel()
    timer?.stop()
    bubble?.dispose()
    faceMenu?.dispose()
    face.dispose()
    card.dispose()
    onUse(false)
  }

    @Composable
    private fun FrameWindowScope.PresenceContent() {
        FloatingTheme(prefs, desktopPrefs) {
            val look by prefs.presenceLook.collectAsState()
            // The docked bubble is drawn at a reduced scale.
            val windowScale = remember(look, docked) {
                look.scale * if (docked) 0.575f else 1f
            }
            LaunchedEffect(windowScale) { resized(windowScale) }
            PresenceLooked(look.copy(scale = windowScale)) { content(windowScale) }
        }
    }

    private fun startDragAt(it: Point) {
        startDrag(it)
    }

    // Unlike openChat, a locked app ignores the request without asking to unlock.
    private fun openProfile(id: String) {
        if (current() && unlocked()) onOpenProfile(id)
    }

    private fun dragFrom(edge: Int, at: Point) {
        startDrag(at, edge)
    }


    /**
     * The themed tree the bubble renders, with the window, the remote files
     * and the viewer host provided to it.
     */
    @Composable
    private fun themedContent(onRead: suspend (String, Long) -> Unit) =
        FloatingTheme(
            prefs = prefs,
            desktopPrefs = desktopPrefs,
        ) {
            CompositionLocalProvider(
                LocalAppWindow provides card,
                LocalRemoteFiles provides remoteFiles,
                LocalViewerElsewhere provides AppViewers,
            ) {
                localsContent(onRead)
            }
        }

    /** The content of the bubble window. */
    @Composable
    private fun FrameWindowScope.windowContent(onRead: suspend (String, Long) -> Unit) {
        themedContent(onRead)
        // Runs again when the card expands or collapses, its target session changes or the list
        // opens; focus on the composer is requested on a later event-thread turn, after the card
        // has taken focus.
        LaunchedEffect(state.expanded, state.target()?.session?.id, state.listOpen) {
            if (state.expanded) {
                // Once the bubble opens, focus lands on the composer.
                layoutBubble()
                card.requestFocus()
                SwingUtilities.invokeLater { state.composerFocusRequester.requestFocus() }
            }
        }
    }

    /** The content of the face menu window. */
    @Composable
    private fun FrameWindowScope.faceMenuContent() {
        // Each menu action closes the menu before acting; the size callback lays the menu out
        // again on the event thread when its measured size changes.
        FloatingTheme(
            prefs = prefs,
            desktopPrefs = desktopPrefs,
        ) {
            // Keyed on each opening, so the menu starts fresh every time.
            key(faceMenuOpened) {
                FloatingFaceMenu(
                    state,
                    prefs,
                    desktopPrefs.floatingOpenChord()?.label,
                    {
                        closeFaceMenu()
                        open()
                    },
                    {
                        closeFaceMenu()
                        open(mic = true, primaryMic = true)
                    },
                    {
                        closeFaceMenu()
                        hide()
                    },
                    {
                        closeFaceMenu()
                        open()
                        state.settingsAsked = true
                    },
                    ::close,
                    { width, height ->
                        SwingUtilities.invokeLater {
                            val size = Dimension(width, height)
                            if (!disposed && faceMenuSize != size) {
                                faceMenuSize = size
                                layoutFaceMenu()
                            }
                        }
                    },
                    pomodoro = pomodoro,
                    onDismiss = ::closeFaceMenu,
                )
            }
        }
    }

    /** Gives no text for an arranged placement. */
    private fun arrangedText(bounds: Rectangle): String? = null

    private fun noteText(text: String): String = text.trim()

    private fun offerText(text: String): String = text.trim()

    /** Applies a measured bubble height on the Swing thread while it still belongs to the shown text. */
    private fun applyBubbleHeight(text: String, height: Int) {
        SwingUtilities.invokeLater {
            if (!disposed && text.isNotEmpty() && bubbleText == text && bubbleHeight != height) {
                bubbleHeight = height
                layoutBubble()
            }
        }
    }

    @Composable
    private fun FrameWindowScope.bubbleWindow() {
        FloatingTheme(prefs, desktopPrefs) {
            bubbleLayer()
        }
    }

    @Composable
    private fun bubbleLayer() {
        val text = bubbleText.orEmpty()
        FloatingHintContent(
            text,
            { h -> applyBubbleHeight(text, h) },
            bubbleTitle,
            {
                clearBubble()
                // A bubble that was not opened locally brings the main window back up.
                if (!bubbleLocal) open()
            },
        )
    }
}
