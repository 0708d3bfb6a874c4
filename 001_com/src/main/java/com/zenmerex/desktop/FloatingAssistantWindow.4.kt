package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceAttention
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresencePoint
import java.awt.Dimension
import java.awt.Frame
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import androidx.compose.ui.awt.ComposeWindow

class FloatingAssistantWindow : AutoCloseable {

    companion object

    private val prefs: AppPrefs
    private val desktopPrefs: DesktopPrefs
    private val account: String
    private val current: () -> Boolean
    private val unlocked: () -> Boolean
    private val onUse: (Boolean) -> Unit
    private val managed: Boolean
    private val state: FloatingAssistantState
    private var disposed = false

    /** Whether the last refresh hid the assistant. */
    private var previousHidden = false

    /** The pointer position the current drag last moved from, or null outside a drag. */
    private var dragPointer: Point? = null
    private val dragHold: FloatingDragHold

    /** The edge being resized during a drag; 0 means the drag moves the windows. */
    private var resizeEdge = 0
    private var pair: FloatingAssistantPlacement.PairBounds? = null

    /** Where the face is meant to be: the anchor layout and dragging work from. */
    private var desiredPoint: Point? = null
    private val place: String

    /** Whether the saved place has been read yet. */
    private var placeRead = false

    /** When the current line expires. */
    private var lineUntil = 0L

    /** The live talk last folded, so each newly carried live talk is folded once. */
    private var unfolded: Any? = null

    /** The bounds this face is docked by, and its index in the dock. */
    private var dockedBy: Rectangle? = null
    private var dockedAt = 0
    private var news: String? = null
    private var arrangedBox: Dimension? = null

    /** Whether the assistant was talking at the last refresh. */
    private var talkingNow = false

    /** The monitors the face was last placed on; a change rebases the desired point. */
    private var placedOn: Map<Rectangle, String> = emptyMap()

    private val face = ComposeWindow()
    private val card = ComposeWindow()

    private var bubbleUntil = 0L

    /** Local hints follow the local-hints setting; other bubbles the ready-bubble setting. */
    private var bubbleLocal = false

    /** Whether quiet hours hide this bubble. */
    private var bubbleQuietable = false

    /** Pomodoro bubbles ignore the bubble settings and the bubble gate. */
    private var bubblePomodoro = false

    /** The screen areas last passed in while managed. */
    private var managedAreas: List<Rectangle>? = null

    private fun layout() {
        val areas = areas()
        if (areas.isEmpty()) return
        val monitors = areas.associateWith { FloatingAssistantPlacement.displayOf(it) }
        // The saved place is read only on the first layout that finds areas; later layouts keep
        // desiredPoint.
        if (!placeRead) {
            placeRead = true
            desiredPoint = readPlace(areas)
        } else if (placedOn.isNotEmpty() && placedOn != monitors) {
            // The monitors changed: carry the desired point over to the new layout.
            val was = placedOn
            // The point is made relative to the old monitors and then placed on the new ones, so
            // the face keeps its spot on the same display.
            desiredPoint = desiredPoint?.let { p ->
                val face = Dimension(side, side)
                FloatingAssistantPlacement.at(
                    FloatingAssistantPlacement.point(Rectangle(p, face), was.keys.toList()) { was.getValue(it) },
                    face,
                    areas,
                    { monitors.getValue(it) },
                )
            }
            // Dropping the pair makes the expanded card rebuild from the rebased point.
            pair = null
        }
        // This is recorded after any rebase so the next layout compares against the monitors just
        // used.
        placedOn = monitors
        // Without a place, start near the bottom-right corner of the first work area.
        val at = desiredPoint
            ?: (FloatingAssistantPlacement.workAreas().firstOrNull() ?: areas.first()).let {
                // With no saved place, the face starts 112 px left of the right edge and 160 px
                // above the bottom, e.g. (1808, 880) for a 1920×1040 work area at the origin.
                Point(it.x + it.width - 112, it.y + it.height - 160)
            }
        // The monitor is chosen by a point 44 px inside the face's top-left corner, so a face
        // overlapping two monitors belongs to the one holding that point.
        val area = FloatingAssistantPlacement.monitor(Point(at.x + 44, at.y + 44), areas)
        if (!state.expanded) {
            // A collapsed face keeps no pair, so the next expand rebuilds the card from the saved
            // size.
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
        // desiredPoint follows the fitted face so collapsing leaves it where the expanded face
        // was.
        desiredPoint = fitted.face.location
    }

    private fun startDrag(pressed: Point?, edge: Int = 0) {
        // A docked, collapsed face cannot be dragged.
        if (docked && !state.expanded) return
        // A new press during a held drag first finishes that drag, because savePosition clears
        // dragPointer and resizeEdge, which are set just below.
        if (dragHold.following) {
            dragHold.cancel()
            savePosition()
        }
        resizeEdge = edge
        // A null pointer leaves dragPointer null, and drag() then does nothing.
        dragPointer = pressed ?: MouseInfo.getPointerInfo()?.location
    }

    private fun endDrag() {
        // Both callbacks check disposed because they may run after close.
        dragHold.released(
            { if (!disposed) drag() },
            { if (!disposed) savePosition() },
        )
    }

    private fun drag() {
        val pointer = dragPointer ?: return
        val now = MouseInfo.getPointerInfo()?.location ?: return
        val delta = Point(now.x - pointer.x, now.y - pointer.y)
        // The pointer is advanced each step, so every delta covers only the motion since the last
        // call: moving from x 100 to 105 gives 5.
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

    private fun savePosition() {
        dragPointer = null
        // The edge is read before it is reset; the card size is stored only after a resize.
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
                // Stored as "width,height", the form layout() parses.
                desktopPrefs.setFloatingSize(account, state.primaryKey, "${it.width},${it.height}")
            }
        }
        // An arranged, collapsed face is laid out again once the drag has settled.
        if (!state.expanded && arranged()) refresh()
    }

    private fun storePosition() {
        desiredPoint?.let { p ->
            val areas = areas()
            if (areas.isNotEmpty()) {
                val b = face.bounds
                // A zero width means the face has no bounds yet, so it falls back to the desired
                // point.
                if (!state.expanded && shownLayout == PresenceLayout.Pill &&
                    prefs.presencePillWay() == PillWay.Auto && b.width > 0
                ) {
                    // An auto pill is stored relative to the monitor under its centre.
                    val area = FloatingAssistantPlacement.monitor(Point(b.centerX.toInt(), b.centerY.toInt()), areas)
                    prefs.setPresencePlace(
                        place,
                        PresencePoint.putDown(
                            b.x - area.x,
                            b.y - area.y,
                            b.width,
                            b.height,
                            area.width,
                            area.height,
                            FloatingAssistantPlacement.displayOf(area),
                        ),
                    )
                } else {
                    // Other layouts store the desired point as a face-sized square, not the
                    // window's actual bounds.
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
        // A null screens list keeps the areas passed earlier.
        if (managed) managedAreas = screens ?: managedAreas
        val restricted = !current() || !unlocked() || !desktopPrefs.floatingEnabled ||
            (blocked ?: FloatingAssistantWindows.hidden(desktopPrefs))
        val hidden = restricted || desktopPrefs.floatingClosed
        if (hidden) {
            facePresented = false
            state.avatarVisible = false
            // Playback stops and the card collapses only on the change into hidden, not on every
            // hidden refresh.
            if (!previousHidden) state.avatarPlayback.stop()
            if (!previousHidden) state.collapse()
            face.isVisible = false
            card.isVisible = false
            setFocused(false)
            onUse(false)
        } else {
            val rest = if (docked) PresenceLayout.Face else prefs.presenceLayout(PresenceLayout.Face)
            // A layout change drops arrangedBox so it is measured again.
            if (rest != restLayout) { restLayout = rest; arrangedBox = null }
            // Docked faces always use the face layout.
            val layoutNow = if (docked) rest else state.shownLayout(rest)
            if (layoutNow != shownLayout) { shownLayout = layoutNow; arrangedBox = null }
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
                setFocused(false)
                onUse(false)
                previousHidden = true
                return
            }
            if (!face.isVisible) face.isVisible = true
            facePresented = true
            // The avatar counts as visible only while the face is showing and not iconified.
            state.avatarVisible = face.let { it.isShowing && it.extendedState and Frame.ICONIFIED == 0 }
            if (state.expanded) state.bind()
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
            val line = news?.takeIf { bubbleAllowed() } ?: when (reason) {
                PresenceAttention.Question, PresenceAttention.HeldMessage -> "Ждёт вашего решения"
                PresenceAttention.Failure -> "Ошибка в чате"
                else -> if (reason != null) "Новое сообщение" else null
            }
            // The bubble is shown again only when its text or title changes.
            if (habla != null && line != null && (bubbleText != line || bubbleTitle != habla.name)) {
                bubbleTitle = habla.name
                // A Long.MAX_VALUE expiry marks this bubble as docked, so only it is cleared when
                // docking ends.
                showBubble(line, false, Long.MAX_VALUE, true)
            }
        } else if (bubbleTitle != null) {
            bubbleTitle = null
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
            // Any of these clears the bubble: hidden, expanded, disabled by its setting, expired,
            // gated, or quiet hours for a quietable bubble.
            if (hidden || state.expanded || disabled ||
                System.currentTimeMillis() >= bubbleUntil ||
                (!bubblePomodoro && !bubbleAllowed()) ||
                (bubbleQuietable && desktopPrefs.floatingQuiet())
            ) {
                clearBubble()
            } else layoutBubble()
        }
    }

}
