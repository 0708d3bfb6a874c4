/*
 * Draws the assistant's floating desktop face and its popup menu. FloatingAssistantFace stacks the
 * avatar arrangement, its buttons, the pomodoro chip, the talk line and the press counter in a
 * Column that measures itself unbounded and reports its size in dp, so the host window can resize
 * to fit. Drag, right-click and Ctrl+wheel are turned into callbacks through floatingDrag and
 * pointer-event handlers. FloatingFaceMenu switches between FloatingMenuLevel screens: the main
 * list opens the quiet, on-screen or pomodoro level, and Back returns to it. Menu choices write
 * straight into the desktop prefs, the app prefs or the pomodoro owner.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.QuietNight
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.assistants.PresenceArrangement
import com.zenmerex.app.ui.assistants.PresenceLine
import com.zenmerex.app.ui.assistants.PresenceLineCard
import com.zenmerex.app.ui.assistants.UnitButton
import java.awt.MouseInfo
import java.awt.Point
import kotlinx.coroutines.flow.StateFlow

/** Drags a floating window: [start] gets the pointer's screen point at the press, [drag] runs on each move, [end] at the release. */
internal fun Modifier.floatingDrag(start: (Point) -> Unit, drag: () -> Unit, end: () -> Unit): Modifier =
    pointerInput(start, drag, end) {
        // The lambdas are keys of pointerInput, so detection restarts when any of them changes.
        // The start point comes from AWT in screen coordinates, not from the gesture's local
        // offset. When the pointer info is null, start is skipped. Each move is consumed so no
        // other handler reacts to it. A cancelled drag ends the same way as a release.
        detectDragGestures(
            onDragStart = { MouseInfo.getPointerInfo()?.location?.let(start) },
            onDrag = { change, _ -> change.consume(); drag() },
            onDragEnd = end,
            onDragCancel = end,
        )
    }

/** The floating windows' theme: the app's theme from [prefs], tuned by [desktopPrefs] when given. */
@Composable
fun FloatingTheme(prefs: AppPrefs, desktopPrefs: DesktopPrefs? = null, content: @Composable () -> Unit) =
    AppWindowTheme(prefs, desktopPrefs, null, content)

/**
 * The assistant's face on the desktop, laid out as [restLayout]: the avatar with its controls, the
 * pomodoro and the press counter beside it, and a talk [line] under it. It is dragged with the
 * mouse ([onDrag] at the press with the pointer's screen point, [onDragTo] while moving,
 * [onDragEnd] at the release), Ctrl+wheel zooms it, and [onSize] reports the size it takes in dp.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun FloatingAssistantFace(
    state: FloatingAssistantState,
    onClick: () -> Unit,
    onRightClick: () -> Unit,
    onDrag: (Point?) -> Unit,
    onDragTo: () -> Unit,
    onDragEnd: () -> Unit,
    onToggle: () -> Unit,
    inputPresenting: InputCounterSnapshot?,
    counterTop: Boolean,
    pomodoro: StateFlow<PomodoroState>?,
    onOpenChat: (String) -> Unit,
    restLayout: PresenceLayout,
    vertical: Boolean,
    named: Boolean,
    onSize: (Int, Int) -> Unit,
    onMenu: () -> Unit,
    zoom: (Boolean) -> Unit,
    typingStartedMs: Long?,
    line: PresenceLine?,
    counterBefore: Boolean,
    placing: Boolean,
) {
    // the face hears the user type while the typing reaction runs
    val f = rememberFloatingFace(state, talk = typingStartedMs?.let { Presence(activity = Presence.Activity.Hearing) })
    // The layout shown can differ from restLayout; state picks it from the rest layout.
    val layout = state.shownLayout(restLayout)
    val density = LocalDensity.current
    // Null when there is no primary session; then the chat button is left out.
    val sid = state.primary()?.session?.id
    // Draws nothing when there is no counter snapshot. It is placed above or below the face by
    // counterTop.
    val counter: @Composable () -> Unit = { inputPresenting?.let { FloatingInputBadge(it) } }
    // Sizes go out in dp, not pixels. For example, a face 300 px wide at density 1.5 reports 200.
    // Right-click is seen on the press itself. Ctrl+wheel zooms in when the wheel scrolls up (a
    // negative y delta) and out otherwise. A plain wheel does nothing.
    Column(
        Modifier
            // measured at its own size, not the window's, so a wider face (a pomodoro chip) makes the window grow
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .onSizeChanged { with(density) { onSize(it.width.toDp().value.toInt(), it.height.toDp().value.toInt()) } }
            // a face docked beside a window stays where it was put
            .then(if (placing) Modifier else Modifier.floatingDrag(onDrag, onDragTo, onDragEnd))
            .onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) onRightClick() }
            .onPointerEvent(PointerEventType.Scroll) { e ->
                if (e.keyboardModifiers.isCtrlPressed) e.changes.firstOrNull()?.let { zoom(it.scrollDelta.y < 0) }
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = if (counterBefore) Alignment.End else Alignment.Start,
    ) {
        // The counter is drawn here or after the face, never both, since counterTop picks exactly
        // one branch.
        if (counterTop) counter()
        Box {
            // While placing, both dragging and the side buttons are off. counterBefore aligns the
            // column to the end and puts the buttons before the face. The ringing flag is true
            // whenever state reports any ringing value.
            PresenceArrangement(
                layout = layout,
                presence = f.presence,
                name = f.name,
                avatar = f.avatar,
                onTap = onClick,
                onHold = onToggle,
                tapLabel = "Открыть окошко",
                holdLabel = "Свернуть или развернуть",
                faceLabel = f.name,
                vertical = vertical,
                packId = f.packId,
                playback = state.avatarPlayback,
                motion = f.motion,
                visible = f.visible,
                outfit = f.outfit,
                named = named,
                ringing = state.ringing() != null,
                buttonsBefore = counterBefore,
                corner = pomodoro?.let { p -> { FloatingPomodoroChip(p) } },
                line = line?.let { l -> { PresenceLineCard(l) } },
                withButtons = !placing,
            ) {
                // Opens the primary session's chat by its id.
                sid?.let { UnitButton(Icons.Outlined.ChatBubbleOutline, "Открыть основной чат") { onOpenChat(it) } }
                UnitButton(Icons.Outlined.MoreVert, "Меню помощника", onClick = onMenu)
            }
        }
        if (!counterTop) counter()
    }
}

/**
 * The face's menu: open the card, speak to the assistant ([chord] is the hotkey that does it),
 * quiet time, who is on screen, the [pomodoro] (started free or on a task), the assistant's
 * settings, and removing the face from the screen. [onSize] reports the menu's size in dp so its
 * window fits it; [onDismiss] closes the menu after a pomodoro action.
 */
@Composable
fun FloatingFaceMenu(
    state: FloatingAssistantState,
    prefs: AppPrefs,
    chord: String?,
    onOpen: () -> Unit,
    onSpeak: () -> Unit,
    onHide: () -> Unit,
    onSettings: () -> Unit,
    onClose: () -> Unit,
    onSize: (Int, Int) -> Unit,
    pomodoro: FloatingPomodoroOwner? = null,
    onDismiss: () -> Unit = {},
) {
    // The level resets to Main each time the menu enters composition, because it is held only in
    // remember.
    var level by remember { mutableStateOf(FloatingMenuLevel.Main) }
    // picking: the pomodoro's task list is shown; closing: a pomodoro action asked to close the menu
    // (picking a task asks it too, and takes it back)
    var picking by remember { mutableStateOf(false) }
    // Setting closing to true fires onDismiss once. Resetting it to false lets a later action fire
    // it again.
    var closing by remember { mutableStateOf(false) }
    // Runs whenever closing changes, but calls onDismiss only on the change to true.
    LaunchedEffect(closing) { if (closing) onDismiss() }
    // Collected so the quiet and on-screen levels recompose when the desktop prefs change, even
    // though they read the prefs directly.
    val version by state.desktopPrefs.floatingVersion.collectAsState()
    val desktop = state.desktopPrefs
    val density = LocalDensity.current
    // The width is fixed at 280 dp. Only the height follows the content, and both are reported in
    // dp.
    Surface(
        // measured at its own height, not the window's, so a taller level makes the window grow
        Modifier.width(280.dp).wrapContentHeight(Alignment.Top, unbounded = true).onSizeChanged { with(density) { onSize(it.width.toDp().value.toInt(), it.height.toDp().value.toInt()) } },
        shape = RoundedCornerShape(12.dp),
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(vertical = 6.dp)) {
            // Every level except Main gets a Back row. Back also clears picking, so the pomodoro
            // level next opens on its action list, not on the task list.
            if (level != FloatingMenuLevel.Main) {
                DropdownMenuItem(text = { AppText("Назад") }, onClick = { level = FloatingMenuLevel.Main; picking = false },
                    leadingIcon = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) })
                HorizontalDivider()
            }
            when (level) {
                FloatingMenuLevel.Quiet -> {
                    // Read only to subscribe this level to floatingVersion changes.
                    version
                    // The current time is read once per composition and shared by the check and
                    // the one-hour item.
                    val now = System.currentTimeMillis()
                    // Shown only while quiet is in effect. It clears both the timed quiet and the
                    // night quiet.
                    if (desktop.floatingQuiet(now)) DropdownMenuItem(
                        text = ComposableSingletonsFloatingAssistantContent.disableDoNotDisturbText,
                        onClick = { desktop.floatingQuietUntil = 0L; desktop.floatingQuietNight = false; level = FloatingMenuLevel.Main },
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.notificationsActiveIcon,
                    )
                    // Quiet ends one hour from now: now plus 3,600,000 ms.
                    DropdownMenuItem(
                        text = ComposableSingletonsFloatingAssistantContent.oneHourText,
                        onClick = { desktop.floatingQuietUntil = now + 3_600_000L; level = FloatingMenuLevel.Main },
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.scheduleIcon,
                    )
                    // QuietNight computes the end time from now.
                    DropdownMenuItem(
                        text = ComposableSingletonsFloatingAssistantContent.untilMorningText,
                        onClick = { desktop.floatingQuietUntil = QuietNight.morning(now); level = FloatingMenuLevel.Main },
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.bedtimeIcon,
                    )
                    // Long.MAX_VALUE is a time that never arrives, so quiet lasts until it is
                    // switched off.
                    DropdownMenuItem(
                        text = ComposableSingletonsFloatingAssistantContent.untilTurnedOnText,
                        onClick = { desktop.floatingQuietUntil = Long.MAX_VALUE; level = FloatingMenuLevel.Main },
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.blockIcon,
                    )
                }
                FloatingMenuLevel.Screen -> {
                    // Read only to recompose when the on-screen choice changes.
                    version
                    // Read once, so each toggle flips the opposite of what was on at this
                    // composition.
                    val on = state.selectedKeys()
                    state.assistants().forEach { a ->
                        val key = Assistants.avatarKey(a.session)
                        // Assistants whose session gives no avatar key are not listed.
                        if (key != null) MenuScope.Item(a.name, checked = key in on) { state.setOnScreen(key, key !in on) }
                    }
                }
                // With no pomodoro owner, this level draws nothing but the Back row.
                FloatingMenuLevel.Pomodoro -> pomodoro?.let { p ->
                    if (!picking) FloatingPomodoroMenuItems(p, dismiss = { closing = true }, pickTask = { closing = false; picking = true })
                    else {
                        // The task list is built from the plans store and rebuilt only when the
                        // stored items change.
                        val stored by state.client.plans.items.collectAsState()
                        val tasks = remember(stored) { pomodoroTasks(stored.values.map { it.item }) }
                        // When there are no tasks, a disabled row says so instead of leaving the
                        // list blank.
                        if (tasks.isEmpty()) DropdownMenuItem(text = { AppText("Открытых дел на сегодня нет") }, onClick = {}, enabled = false)
                        // Picking a task starts the pomodoro on it and closes the menu directly,
                        // without going through closing.
                        tasks.forEach { t -> DropdownMenuItem(text = { AppText(t.title) }, onClick = { p.start(t); onDismiss() }) }
                    }
                }
                else -> {
                    // The main level's actions that leave the menu are handed to the caller
                    // through the callbacks.
                    DropdownMenuItem(text = { AppText("Открыть окошко") }, onClick = onOpen,
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.chatBubbleIcon)
                    DropdownMenuItem(
                        text = ComposableSingletonsFloatingAssistantContent.speakText,
                        onClick = onSpeak,
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.micIconWithoutDescription,
                        trailingIcon = chord?.let { { AppText(it) } },
                    )
                    state.primary()?.session?.id?.let { sid ->
                        val speaks = remember(sid, prefs.version.collectAsState().value) { prefs.autoSpeak(sid) }
                        // Toggles auto-speak for the primary session only.
                        MenuScope.Item("Озвучивать каждый ответ", checked = speaks) { prefs.setAutoSpeak(sid, !speaks) }
                    }
                    // The pomodoro entry appears only when an owner is given.
                    if (pomodoro != null) DropdownMenuItem(text = { AppText("Помодоро") }, onClick = { level = FloatingMenuLevel.Pomodoro },
                        leadingIcon = { Icon(Icons.Outlined.Timer, null) })
                    DropdownMenuItem(text = { AppText("Не беспокоить") }, onClick = { level = FloatingMenuLevel.Quiet },
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.bedtimeIcon)
                    DropdownMenuItem(text = { AppText("Кто на экране") }, onClick = { level = FloatingMenuLevel.Screen },
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.accountCircleIcon)
                    DropdownMenuItem(
                        text = ComposableSingletonsFloatingAssistantContent.assistantSettingsLabel,
                        onClick = onSettings,
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.settingsIcon,
                    )
                    // Separates the removing and closing actions from the rest.
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = ComposableSingletonsFloatingAssistantContent.removeFromScreenText,
                        onClick = onHide,
                        leadingIcon = ComposableSingletonsFloatingAssistantContent.visibilityOffIcon,
                    )
                    DropdownMenuItem(text = { AppText("Закрыть") }, onClick = onClose,
                        leadingIcon = { Icon(Icons.Outlined.Close, null) })
                }
            }
        }
    }
}
