package com.zenmerex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.PresenceStand
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.categoryNotify
import com.zenmerex.app.ui.assistants.PresenceLine
import java.awt.Color
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.WindowConstants

class FloatingAssistantWindow(
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
    private val current: () -> Boolean,
    private val unlocked: () -> Boolean,
    private val onUnlock: () -> Unit,
    private val onActivate: () -> Unit,
) : AutoCloseable {
    private val state: FloatingAssistantState
    internal var disposed: Boolean
    private var pair: FloatingAssistantPlacement.PairBounds? = null
    private var desiredPoint: Point? = null
    private val place: String
    private var placeRead = false
    private var lineUntil = 0L
    private var dockedBy: Rectangle? = null
    private var dockedAt = 0
    private var news: String? = null
    private var arrangedBox: Dimension? = null
    private var talkingNow = false
    private val face: ComposeWindow
    private val card: ComposeWindow
    private var bubbleTitle: String? by mutableStateOf(null)
    private var pomodoro: FloatingPomodoroOwner? by mutableStateOf(null)
    private val readySignals: FloatingReadySignals
    private var faceMenu: ComposeWindow? = null
    private var faceMenuSize: Dimension
    private var faceMenuOpened by mutableStateOf(0)
    internal var laidScale: Float

    private fun makeWindow(label: String, focusable: Boolean): ComposeWindow = ComposeWindow().apply {
        title = label
        isUndecorated = true
        type = Window.Type.UTILITY
        isAlwaysOnTop = true
        focusableWindowState = focusable
        // Showing the window does not take focus from other windows.
        isAutoRequestFocus = false
        isResizable = false
        background = Color(0, 0, 0, 0)
        isTransparent = true
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        addComponentListener(object : ComponentAdapter() {})
    }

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
        // The mic starts only if the card is actually shown after the refresh.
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

    private fun openFaceMenu() {
        if (!current() || disposed || FloatingAssistantWindows.hidden(desktopPrefs)) return
        if (!unlocked()) {
            onUnlock()
            return
        }
        clearBubble()
        // The menu window is created once and reused on every later opening.
        val menu = faceMenu ?: makeWindow("Меню помощника · ZenmeRex", true).also { m ->
            faceMenu = m
            // The menu closes as soon as it loses focus.
            m.addWindowFocusListener(object : WindowAdapter() {
                override fun windowLostFocus(e: WindowEvent) {
                    closeFaceMenu()
                }
            })
            m.setContent { FaceMenuContent() }
        }
        // Changed on every opening, so composition that reads it sees a reused menu open as new.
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
        // With no screen areas the menu keeps its previous bounds.
        if (areas.isEmpty()) return
        val area = FloatingAssistantPlacement.monitor(Point(f.x + f.width / 2, f.y + f.height / 2), areas)
        val w = faceMenuSize.width
        val h = faceMenuSize.height
        // Opens to the left when the whole menu width fits there; otherwise it opens to the right,
        // pulled back so its right edge stays on the monitor. Example: face at x=100, menu width
        // 200, monitor from 0: 100-200 < 0, so x = min(188, right edge - 200).
        val x = if (f.x - w >= area.x) f.x - w else minOf(f.x + f.width, area.x + area.width - w)
        // Bottom-aligned with the face. The maxOf keeps the upper bound no smaller than area.y
        // when the menu is taller than the monitor, so coerceIn cannot throw.
        val y = (f.y + f.height - h).coerceIn(area.y, maxOf(area.y, area.y + area.height - h))
        menu.bounds = Rectangle(x, y, w, h)
    }

    fun feelTyping(presses: Long?) {
        if (!disposed && typing != presses) {
            typing = presses
        }
    }

    fun showInputCounter(snapshot: InputCounterSnapshot?) {
        if (disposed) return
        // Refreshes only when the counter appears or disappears, not when its values change.
        val layoutChanged = (inputCounter == null) != (snapshot == null)
        inputCounter = snapshot
        if (layoutChanged) refresh()
    }

    // A docked face is drawn smaller.
    private val scale: Float
        get() = prefs.presenceScale() * (if (docked) 0.575f else 1f)

    private val side: Int
        get() = FloatingAssistantPlacement.scaled(88, scale)

    // Keeps the face centred on the same spot when its size changes.
    internal fun resized(scale: Float) {
        // Uses laidScale, the scale the face was last laid out with, not the current one.
        val was = FloatingAssistantPlacement.scaled(88, laidScale)
        val now = FloatingAssistantPlacement.scaled(88, scale)
        // Shifts by half the size difference to keep the centre fixed. Example: side 88 to 50
        // moves the point by 44-25 = 19 on each axis.
        desiredPoint = desiredPoint?.let { Point(it.x + was / 2 - now / 2, it.y + was / 2 - now / 2) }
        laidScale = scale
        arrangedBox = null
        pair = null
        refresh()
    }

    private fun placeFace(base: Rectangle) {
        val fitted = FloatingCounterPresentation.bounds(base, inputCounter != null, areas(), scale)
        if (face.bounds != fitted) face.bounds = fitted
        // The pair keeps its stored face size but follows the fitted position.
        pair = pair?.let { it.copy(face = Rectangle(fitted.x, fitted.y, it.face.width, it.face.height)) }
    }

    private fun placeCollapsed(avatar: Rectangle) {
        val placed = FloatingAssistantPlacement.collapsed(avatar, inputCounter != null, areas(), scale)
        if (face.bounds != placed.window) face.bounds = placed.window
        buttonsAbove = placed.buttonsAbove
        desiredPoint = placed.avatar
    }

    private fun placeArranged(anchor: Point, areas: List<Rectangle>, settled: Boolean, on: Rectangle? = null) {
        val f = side
        val box = arrangedBox ?: Dimension(f, f)
        val centre = Point(anchor.x + f / 2, anchor.y + f / 2)
        val monitor = on ?: FloatingAssistantPlacement.monitor(centre, areas)
        val here = FloatingAssistantPlacement.point(Rectangle(anchor, Dimension(f, f)), areas) { it.toString() }
        if (settled) vertical = pillVertical(here)
        val pressed = settled && vertical && prefs.presencePillWay() == PillWay.Auto
        // && binds tighter than ||: unfolding when the shown layout differs from the rest layout,
        // or while talking in the Face layout.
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
                    // A pressed pill snaps to whichever monitor side is nearer its centre.
                    x = if (centre.x < monitor.centerX) monitor.x else monitor.x + monitor.width - width
                }
            }
        }
        if (face.bounds != bounds) face.bounds = bounds
        buttonsAbove = false
        buttonsBefore = bounds.centerX > monitor.centerX
        // While unfolding, the point stays at the clamped anchor, so growing does not move it;
        // otherwise it is the centre of the laid-out bounds.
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
        // The face goes on the side of the window that faces the monitor centre.
        val x = if (by.centerX > monitor.centerX) by.x - w - gap else by.x + by.width + gap
        // Each index sits one face plus gap higher. Example: side 50, index 2 puts the face's
        // bottom 116 above the window's bottom.
        val y = by.y + by.height - h - index * (h + gap)
        val bounds = FloatingAssistantPlacement.clamp(
            Rectangle(x, y, w, h),
            FloatingAssistantPlacement.workArea(monitor),
        )
        if (face.bounds != bounds) face.bounds = bounds
        buttonsAbove = false
        desiredPoint = bounds.location
    }

    fun dock(by: Rectangle?, index: Int = 0) {
        if (disposed) return
        val now = by != null
        dockedBy = by
        dockedAt = index
        // Changing only the window or the index keeps the arranged box; layout caches are dropped
        // only when docking starts or ends.
        if (docked != now) {
            docked = now
            arrangedBox = null
            pair = null
            // After undocking, the saved place is read again.
            if (!now) placeRead = false
        }
    }

    fun faceBounds(): Rectangle? = face.bounds.takeIf { facePresented && face.isVisible }

    fun note(message: TrayMessage) {
        // Messages for sessions other than the primary one are ignored.
        if (state.primary()?.session?.id != message.sessionId) return
        // Keeps the first non-blank line, trimmed, at most 160 characters; null when every line is
        // blank.
        news = message.text.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?.take(160)
    }

    fun forget() {
        news = null
    }

    fun showLine(next: PresenceLine?, ms: Long = 8000L) {
        if (disposed) return
        line = next
        // A wall-clock deadline, 8 seconds by default.
        lineUntil = System.currentTimeMillis() + ms
    }

    private fun pillVertical(here: PresencePoint): Boolean {
        if (shownLayout != PresenceLayout.Pill) return false
        val way = prefs.presencePillWay()
        // A saved place wins over where the face is now.
        val point = prefs.presencePlace(place) ?: here
        return way.vertical(point)
    }

    fun raisePair(): Boolean {
        if (disposed) return false
        // Refreshes against fresh screen areas first, because canPresent reads the face visibility
        // that refresh sets.
        refresh(areas = FloatingAssistantPlacement.screenAreas())
        if (!canPresent()) return false
        onActivate()
        face.toFront()
        if (card.isVisible) {
            card.toFront()
            card.requestFocus()
        }
        return true
    }

    fun canPresent(): Boolean =
        current() && !disposed && face.isVisible && unlocked() &&
            desktopPrefs.floatingEnabled && !desktopPrefs.floatingClosed

    fun visibleSessionId(): String? = state.visibleSessionId(
        card.isVisible && canPresent() &&
            !FloatingAssistantWindows.hidden(desktopPrefs) &&
            prefs.categoryNotify(NotifyCategory.Assistants).preview
    )

    fun offer(message: TrayMessage): Boolean {
        val own = state.primary()?.session?.id == message.sessionId
        // Only the primary session's messages may raise a bubble.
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
}
