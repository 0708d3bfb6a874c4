package com.zenmerex.app.platform

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.desktop.CornerPopupsWindows
import com.zenmerex.desktop.revealInFolder

import java.awt.Cursor
import java.awt.MouseInfo
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.dnd.DropTargetEvent
import java.io.File
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

private const val APP_DRAG = "zenmerex:"

/** No system bars on the desktop window. */
@Composable
fun DialogSystemBars(light: Boolean) {}

/** Registers [onBack] with [BackDispatcher] while in composition, keeping
 *  its enabled flag in sync with [enabled]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val current by rememberUpdatedState(onBack)
    // The entry is created once and calls the latest onBack through current, so a new lambda
    // doesn't need a new registration.
    val entry = remember { BackDispatcher.Entry(enabled) { current() } }
    // Runs after each successful composition, so the enabled flag follows the parameter without
    // re-registering.
    SideEffect { entry.enabled = enabled }
    // Keyed on the remembered entry, so it registers once and unregisters when leaving
    // composition.
    DisposableEffect(entry) {
        BackDispatcher.register(entry)
        onDispose { BackDispatcher.unregister(entry) }
    }
}

/** Mouse-wheel scrolling driven by [WheelGlide], 100 dp per wheel notch. */
@Composable
fun Modifier.smoothWheel(state: ScrollableState, reverse: Boolean): Modifier {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // At density 2.0 one notch is 200 px.
    val notchPx = with(density) { 100.dp.toPx() }
    val glide = remember { WheelGlide() }
    // The handler is remembered so pointerInput only restarts when one of
    // its inputs actually changes.
    val handler = remember(glide, notchPx, reverse, scope, state) {
        PointerInputEventHandler {
            awaitPointerEventScope { wheelScroll(glide, notchPx, reverse, scope, state) }
        }
    }
    return this.pointerInput(state, reverse, handler)
}

/** No edge swipe on the desktop. */
fun Modifier.edgeSwipeBack(onBack: () -> Unit): Modifier = this

/** No on-screen keyboard to hide on the desktop. */
fun Modifier.tapAwayHidesKeyboard(): Modifier = this

/** No on-screen keyboard padding on the desktop. */
fun Modifier.sheetImePadding(): Modifier = this

/** The two-way resize cursor that makes a splitter draggable-looking. */
fun Modifier.resizeCursor(vertical: Boolean): Modifier =
    pointerHoverIcon(PointerIcon(Cursor(if (vertical) Cursor.N_RESIZE_CURSOR else Cursor.E_RESIZE_CURSOR)))

/** The drag event's point in pixels. AWT drop targets deliver logical
 *  points; the target component's transform is the factor to pixels
 *  (1.0 where there's no component to ask). */
fun dragPoint(e: DragAndDropEvent): Offset? {
    val drop = e.nativeEvent as? DropTargetEvent ?: return null
    val point = when (drop) {
        is DropTargetDragEvent -> drop.location
        is DropTargetDropEvent -> drop.location
        else -> return null
    }
    // Only scaleX is read, and it scales both axes; a logical point of (100, 50) at scale 1.5
    // becomes (150, 75).
    val scale = drop.dropTargetContext.component?.graphicsConfiguration
        ?.defaultTransform?.scaleX ?: 1.0
    return Offset((point.x * scale).toFloat(), (point.y * scale).toFloat())
}

/**
 * Only text carrying the app prefix counts; an unreadable or foreign drag yields null, so it never
 * reaches the callbacks.
 */
private fun dragged(e: DragAndDropEvent): String? =
    runCatching { (e.dragData() as? DragData.Text)?.readText() }.getOrNull()
        ?.takeIf { it.startsWith(APP_DRAG) }
        ?.removePrefix(APP_DRAG)

/** OS drag carrying an app-internal text payload; [onEnded] is told whether
 *  the transfer completed with an action. */
fun Modifier.appDragSource(payload: () -> String, onEnded: (Boolean) -> Unit = {}): Modifier =
    dragAndDropSource {
        DragAndDropTransferData(
            transferable = DragAndDropTransferable(StringSelection(APP_DRAG + payload())),
            supportedActions = listOf(DragAndDropTransferAction.Move),
            onTransferCompleted = { onEnded(it != null) },
        )
    }

/** Drop target for app-internal drags; only payloads accepted by [accepts]
 *  start a session. [onHover] gets the payload and point while hovering and
 *  nulls once the drag leaves or ends. */
@Composable
fun Modifier.appDropTarget(
    accepts: (String) -> Boolean,
    onHover: (String?, Offset?) -> Unit,
    onDrop: (String, Offset) -> Boolean,
): Modifier {
    // The target is remembered once, so it reads the current callbacks.
    val ok by rememberUpdatedState(accepts)
    val hover by rememberUpdatedState(onHover)
    val drop by rememberUpdatedState(onDrop)
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) =
                hover(dragged(event), dragPoint(event))

            override fun onMoved(event: DragAndDropEvent) =
                hover(dragged(event), dragPoint(event))

            override fun onExited(event: DragAndDropEvent) = hover(null, null)

            override fun onEnded(event: DragAndDropEvent) = hover(null, null)

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Hover is cleared first, so a drop rejected by a missing payload or point still
                // resets the hover state.
                hover(null, null)
                val payload = dragged(event) ?: return false
                val point = dragPoint(event) ?: return false
                return drop(payload, point)
            }
        }
    }
    // A drag whose payload is null or rejected by accepts never starts a session here.
    return dragAndDropTarget(
        shouldStartDragAndDrop = { event -> dragged(event)?.let(ok) ?: false },
        target = target,
    )
}

/** A chat panel as a drag payload. */
fun Modifier.chatDragSource(chat: String): Modifier =
    appDragSource(payload = { "chat:$chat" })

/** Accepts chat drops; [onHover] gets the point under the drag (null once it
 *  leaves) and [onDrop] the chat and the point it landed on. */
@Composable
fun Modifier.chatDropTarget(
    onHover: (Offset?) -> Unit,
    onDrop: (String, Offset) -> Boolean,
): Modifier = appDropTarget(
    accepts = { it.startsWith("chat:") },
    onHover = { _, at -> onHover(at) },
    onDrop = { payload, at -> onDrop(payload.removePrefix("chat:"), at) },
)

/** Reveals [path] in the file manager when this machine is one of
 *  [machineNames] and the file exists here. */
fun revealOnThisDevice(path: String, machineNames: List<String>): Boolean {
    // The COMPUTERNAME variable is tried first, then the resolved host name; if neither is known,
    // nothing is revealed.
    val here = System.getenv("COMPUTERNAME")
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        ?: return false
    // Machine names are matched case-insensitively.
    if (machineNames.none { it.equals(here, ignoreCase = true) }) return false
    val file = File(path)
    return file.exists() && revealInFolder(file)
}

/** Is the pointer over no showing app window at all? */
fun pointerOutsideAppWindows(): Boolean {
    // When the pointer location can't be read, this reports false.
    val point = MouseInfo.getPointerInfo()?.location ?: return false
    return Window.getWindows().none { it.isShowing && it.bounds.contains(point) }
}

/** Secondary-button clicks. */
fun Modifier.onSecondaryClick(onClick: () -> Unit): Modifier = this.onClick(
    matcher = PointerMatcher.mouse(PointerButton.Secondary),
    onClick = onClick,
)

/** Middle-button clicks. */
fun Modifier.onMiddleClick(onClick: () -> Unit): Modifier = this.onClick(
    matcher = PointerMatcher.mouse(PointerButton.Tertiary),
    onClick = onClick,
)

/** Scrollbar over a LazyListState; [reverseLayout] flips it for reversed
 *  lists. */
@Composable
fun VerticalScrollbarFor(state: LazyListState, modifier: Modifier = Modifier, reverseLayout: Boolean = false) {
    val adapter = rememberScrollbarAdapter(state)
    OverlayScrollbar(
        adapter = adapter,
        moved = { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset },
        modifier = modifier,
        reverseLayout = reverseLayout,
        horizontal = false,
    )
}

/** Scrollbar over a ScrollState. */
@Composable
fun VerticalScrollbarFor(state: ScrollState, modifier: Modifier = Modifier) {
    val adapter = rememberScrollbarAdapter(state)
    OverlayScrollbar(adapter, { state.value }, modifier, reverseLayout = false, horizontal = false)
}

/** Scrollbar for horizontal scroll containers. */
@Composable
fun HorizontalScrollbarFor(state: ScrollState, modifier: Modifier) {
    val adapter = rememberScrollbarAdapter(state)
    OverlayScrollbar(adapter, { state.value }, modifier, reverseLayout = false, horizontal = true)
}

/** Desktop cursor that signals a draggable edge. */
fun verticalResizeCursor(): Modifier =
    Modifier.pointerHoverIcon(PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR)))

/** Desktop shows tooltips on hover: at the cursor, above the widget, or to
 *  its right. */
@Composable
fun Tooltip(text: String, atCursor: Boolean = false, detail: String? = null, above: Boolean = false, content: @Composable () -> Unit) {
    val placement = when {
        atCursor -> TooltipPlacement.CursorPoint(DpOffset(0.dp, 16.dp))
        above -> TooltipPlacement.ComponentRect(
            anchor = Alignment.TopEnd,
            alignment = Alignment.TopStart,
            offset = DpOffset(0.dp, (-6).dp),
        )
        else -> TooltipPlacement.ComponentRect(
            anchor = Alignment.CenterEnd,
            alignment = Alignment.CenterEnd,
            offset = DpOffset(6.dp, 0.dp),
        )
    }
    TooltipArea(
        tooltip = {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.inverseSurface,
                shadowElevation = 4.dp,
            ) {
                Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)) {
                    AppText(
                        text,
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    if (detail != null) {
                        AppText(
                            detail,
                            color = MaterialTheme.colorScheme.inverseOnSurface.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        },
        delayMillis = 450,
        tooltipPlacement = placement,
        content = content,
    )
}

/** CHANGELOG.md from the JVM resources; empty when it isn't bundled. */
@Composable
fun rememberBundledChangelog(): String = remember {
    runCatching {
        // Read once per composition slot; a missing resource or read error gives an empty string.
        PlatformInfo::class.java.getResourceAsStream("/CHANGELOG.md")?.use { it.readBytes().decodeToString() }
    }.getOrNull().orEmpty()
}

/** No native share on the desktop. */
@Composable
fun rememberTextShare(): ((title: String, text: String) -> Unit)? = null

/** No global sound switch on the desktop. */
@Composable
fun rememberSoundOff(): () -> Boolean = { false }

/** Reduced motion follows the system's animation setting. */
@Composable
fun reduceMotion(): Boolean =
    remember { !CornerPopupsWindows.animations() }

private val gameSoundBusy = AtomicBoolean(false)
/**
 * A single daemon thread keeps sounds in order and never keeps the JVM alive on exit.
 */
private val gameSoundThread = Executors.newSingleThreadExecutor { r ->
    Thread(r, "game-sound").apply { isDaemon = true }
}

/** Plays 16-bit mono PCM on a dedicated daemon thread with a fresh Clip.
 *  A call while a sound is still playing is dropped. */
fun playGameSound(pcm: ShortArray, rate: Int) {
    // Checked before the flag is taken, so an empty array never marks the player busy.
    if (pcm.isEmpty()) return
    // Only one sound plays at a time; a call made while the flag is set is dropped rather than
    // queued.
    if (!gameSoundBusy.compareAndSet(false, true)) return
    gameSoundThread.execute {
        var clip: Clip? = null
        try {
            // Each sample becomes two bytes, low byte first, to match the little-endian signed
            // format opened below; 0x1234 is written as 0x34 then 0x12.
            val data = ByteArray(pcm.size * 2)
            pcm.forEachIndexed { i, v ->
                data[2 * i] = v.toInt().toByte()
                data[2 * i + 1] = (v.toInt() shr 8).toByte()
            }
            clip = AudioSystem.getClip()
            clip.open(AudioFormat(rate.toFloat(), 16, 1, true, false), data, 0, data.size)
            clip.start()
            // The wait allows the sound's length plus one second of slack, so a stalled clip can't
            // hold the thread forever; 22050 samples at 44100 Hz give 500 + 1000 = 1500 ms.
            val deadline = System.currentTimeMillis() + pcm.size * 1000L / rate + 1000
            // Mono, so one frame per sample: the loop ends once the frame position reaches the
            // sample count or the deadline passes.
            while (clip.framePosition < pcm.size && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
            Thread.sleep(40) // let the tail play out before closing
        } catch (_: Throwable) {
            // no usable audio; the sound is skipped
        } finally {
            runCatching { clip?.close() }
            // Cleared in finally, so a failed open or an interrupted sleep still frees the player
            // for the next call.
            gameSoundBusy.set(false)
        }
    }
}
