/*
 * Builds the custom title bars of the desktop windows in Compose. The main bar holds navigation
 * icons, four dropdown menus and caption buttons, and the chat bar holds tabs or a title plus
 * caption buttons. Both bars write the caption height and a 6 dp resize border into the
 * TitleBarHitTest from LocalTitleBarHits. Interactive pieces register their window bounds there
 * under string keys through hitArea, and those entries are cleared on dispose. Menu actions either
 * emit a ShellCommand onto container.inbox.commands or replay a synthetic Ctrl shortcut on the AWT
 * focus owner through sendCtrl.
 */
package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppDialogTextButton
import com.zenmerex.app.ui.shell.ShellCommand
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.platform.Tooltip
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenu
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.material3.HorizontalDivider
import java.awt.Frame
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.TextButton
import java.awt.Desktop
import java.io.File
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.State
import com.zenmerex.app.ThemeMode

/**
 * Registers this node's window-space bounds under [key] in [hits] and removes them
 * when the node leaves the composition.
 */
@Composable
@Suppress("ModifierFactoryReturnType")
private fun Modifier.hitArea(key: String, hits: TitleBarHitTest = LocalTitleBarHits.current): Modifier {
    // Keying the effect on hits means the entry is cleared both when the node leaves and when a
    // different hit test is supplied, because each dispose lambda captures the hits instance it
    // was created with.
    DisposableEffect(hits) {
        onDispose { hits.set(key, null) }
    }
    // Runs after every layout pass that moves or resizes the node, so the stored bounds follow
    // window resizes. Two nodes using the same key in one hit test overwrite each other, and the
    // last one positioned wins.
    return onGloballyPositioned { hits.set(key, it.boundsInWindow()) }
}

/**
 * Sends a Ctrl (or Ctrl+Shift) press and release of [keyCode] to the current focus owner,
 * falling back to the window's most recent focus owner or the window itself.
 */
private fun sendCtrl(window: Window?, keyCode: Int, shift: Boolean = false) {
    // The events are posted to the AWT event dispatch thread and dispatched after the current
    // click handler has returned.
    SwingUtilities.invokeLater {
        // Tries the keyboard focus owner, then the window's last focus owner, then the window
        // itself; if all are null, nothing is sent.
        val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
            ?: window?.mostRecentFocusOwner ?: window ?: return@invokeLater
        // With shift = true the mask is CTRL_DOWN_MASK | SHIFT_DOWN_MASK; otherwise it is Ctrl
        // alone.
        val mods = InputEvent.CTRL_DOWN_MASK or if (shift) InputEvent.SHIFT_DOWN_MASK else 0
        val now = System.currentTimeMillis()
        // Press and release share one timestamp and carry CHAR_UNDEFINED. No KEY_TYPED event
        // follows, so only handlers of pressed or released keys react.
        focused.dispatchEvent(KeyEvent(focused, KeyEvent.KEY_PRESSED, now, mods, keyCode, KeyEvent.CHAR_UNDEFINED))
        focused.dispatchEvent(KeyEvent(focused, KeyEvent.KEY_RELEASED, now, mods, keyCode, KeyEvent.CHAR_UNDEFINED))
    }
}

// Title bar of the main window: navigation buttons, the menus and the window buttons.
// It also reports its bounds to the title-bar hit test and shows the About dialog.
@Composable
fun TitleBar(
    window: Window?,
    state: WindowState,
    container: DesktopContainer,
    onHide: () -> Unit,
    onClose: () -> Unit,
    onQuit: () -> Unit,
    onHelp: () -> Unit,
    initialMenu: String? = null,
) {
    val density = LocalDensity.current
    val hits = LocalTitleBarHits.current
    // The pair's first value enables Back and its second enables Forward, as the two BarIcon calls
    // below show.
    val nav by container.inbox.navigation.collectAsState()
    val panel by container.inbox.panelVisible.collectAsState()
    // The flag is owned here and set to true by the Help menu's last item through
    // titleBarMenuContent; the dialog below clears it.
    val about = remember { mutableStateOf(false) }
    // Each Menu copies this value into its own remembered state only on first composition, so
    // later writes to openMenu do not open or close any menu.
    val openMenu = remember { mutableStateOf(initialMenu) }
    // Remembered per container so the same lambda instance is handed to every menu across
    // recompositions.
    val command = remember(container) { { command: ShellCommand -> handleShellCommand(container, command) } }
    // The bar's measured height becomes the caption height in pixels; for example, 40 dp at
    // density 1.5 gives 60f, with a resize border of 9f.
    Row(
        Modifier.fillMaxWidth().height(40.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .onGloballyPositioned { chatTitleBarCaptionSize(hits, density, it) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(8.dp))
        BarIcon("back", Icons.AutoMirrored.Outlined.ArrowBack, "Назад · Alt+←", nav.first) { command(ShellCommand.Back) }
        BarIcon("forward", Icons.AutoMirrored.Outlined.ArrowForward, "Вперёд · Alt+→", nav.second) { command(ShellCommand.Forward) }
        // The panel icon is always enabled; only its tooltip text switches with the panel flag.
        BarIcon("panel", Icons.Outlined.ViewSidebar, if (panel) "Скрыть чаты · Ctrl+\\" else "Показать чаты · Ctrl+\\") { command(ShellCommand.TogglePanel) }
        Spacer(Modifier.width(6.dp))
        // Each Menu keeps its own open flag, and every item list receives that menu's close
        // callback.
        Menu("Файл", openMenu.value) { close -> DesktopTitleMenu(close, window, container, command, onHide, onQuit) }
        Menu("Правка", openMenu.value) { close -> EditMenuItems(window, command, close) }
        // rememberUpdatedState wraps the latest panel value, so the item reads the current flag
        // rather than the value captured when the lambda was built.
        Menu("Вид", openMenu.value) { close -> titleBarExtendedMenu(rememberUpdatedState(panel), container, command, close) }
        // The receiver MenuScope is passed explicitly because titleBarMenuContent is not an
        // extension function.
        Menu("Справка", openMenu.value) { close -> titleBarMenuContent(onHelp, about, this, close) }
        // The weighted spacer takes all remaining width, which pushes the caption buttons to the
        // right edge.
        Spacer(Modifier.weight(1f))
        // Passing "main" makes the minimise button log under that journal name before minimising.
        WindowButtons(state, onClose, "main", nativeHits = hits)
    }
    // Both dismissal paths, the outside dismiss request and the button, clear the same flag that
    // opened the dialog.
    if (about.value) AlertDialog(
        { about.value = false },
        confirmButton = { AppDialogTextButton("Закрыть") { about.value = false } },
        title = { Text("Onyx") },
        text = { Text("Настольный клиент Onyx. Версия 1.0 (build 1)") },
    )
}

/** Hands [command] to the shell, as the keyboard shortcuts do. */
private fun handleShellCommand(container: DesktopContainer, command: ShellCommand) {
    // tryEmit does not suspend, so it can be called straight from click handlers that run outside
    // a coroutine.
    container.inbox.commands.tryEmit(command)
}

/**
 * Square icon button of the title bar. Its area is registered for hit-testing under [key].
 */
@Composable
private fun BarIcon(
    key: String,
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // hitArea comes first in the chain, so the registered bounds are those of the whole 32 dp box.
    // clickable comes after clip, so the press feedback stays inside the rounded shape.
    Box(
        Modifier
            .hitArea(key)
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button draws its icon at 35% alpha and ignores clicks.
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
                .copy(alpha = if (enabled) 1f else 0.35f),
        )
    }
}

/**
 * Toggling title-bar menu: a rounded pill holding the [title], highlighted while open, that opens a
 * dropdown with the given [items]. It starts open when [initiallyOpen] equals [title].
 */
@Composable
private fun Menu(
  title: String,
  initiallyOpen: String?,
  items: @Composable MenuScope.(close: () -> Unit) -> Unit,
) {
  // remember has no key, so initiallyOpen is read once. A menu starts open only when the caller's
  // menu name matches this title exactly.
  val openState = remember { mutableStateOf(initiallyOpen == title) }
  val open by openState
  Box {
    // The hit key is "menu-" followed by the title, for example "menu-Файл", so each menu pill has
    // its own entry.
    Box(
      Modifier.hitArea("menu-$title")
        .height(30.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(
          if (open) MaterialTheme.colorScheme.surfaceContainerHighest else Color.Transparent
        )
        .clickable { openState.value = !open }
        .padding(horizontal = 10.dp),
      contentAlignment = Alignment.Center,
    ) {
      AppText(
        title,
        style = MaterialTheme.typography.bodyMedium,
      )
    }

    // The dropdown anchors to the outer Box and shares openState with the pill, so clicking the
    // pill again or dismissing both close it.
    DropdownMenu(
      expanded = open,
      onDismissRequest = { openState.value = false },
      modifier = Modifier.widthIn(min = 300.dp),
    ) {
      // Items run with the MenuScope object as receiver and get a close lambda that only clears
      // this menu's flag.
      MenuScope.items { openState.value = false }
    }
  }
}

/**
 * Caption buttons of the window: minimise, maximise / restore and close.
 *
 * [journal], when given, names the journal that the minimise command is logged to.
 * [nativeHits] is handed to each caption button together with its key.
 */
@Composable
fun WindowButtons(
    state: WindowState,
    onClose: () -> Unit,
    journal: String? = null,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    nativeHits: TitleBarHitTest? = null,
) {
    CaptionButton(
        key = "min",
        icon = Icons.Outlined.Remove,
        label = "Свернуть",
        danger = false,
        tint = tint,
        nativeHits = nativeHits,
    ) {
        // Logging happens before the state change and is skipped entirely when no journal name is
        // given.
        journal?.let { WindowJournal.command(it, "title bar: minimise") }
        // Minimising is done through WindowState, not through the AWT window.
        state.isMinimized = true
    }
    // Read during composition, so the icon, the label and the click action are all rebuilt when
    // the placement changes.
    val maximised = state.placement == WindowPlacement.Maximized
    // Maximized toggles to Floating. Any other placement, Fullscreen included, switches to
    // Maximized.
    CaptionButton(
        key = "max",
        icon = if (maximised) Icons.Outlined.FilterNone else Icons.Outlined.CropSquare,
        label = if (maximised) "Свернуть в окно" else "Развернуть",
        danger = false,
        tint = tint,
        nativeHits = nativeHits,
    ) { state.placement = if (maximised) WindowPlacement.Floating else WindowPlacement.Maximized }
    // Close only calls onClose. Its danger flag turns the hover background red and the icon white.
    CaptionButton(
        key = "close",
        icon = Icons.Outlined.Close,
        label = "Закрыть",
        danger = true,
        tint = tint,
        nativeHits = nativeHits,
    ) { onClose() }
}

// Entries of the title bar's menu: new chat, attaching files, pasting,
// hiding to tray, and quitting. Each entry runs the shared close action
// before its own work.
@Composable
private fun MenuScope.DesktopTitleMenu(
    close: () -> Unit,
    window: Window?,
    container: DesktopContainer,
    command: (ShellCommand) -> Unit,
    onHide: () -> Unit,
    onQuit: () -> Unit,
) {
    Item("Новый чат", "Ctrl+N") {
        // close() runs before the command so the dropdown is dismissed before the shell reacts.
        close()
        command(ShellCommand.NewChat)
    }
    Item("Прикрепить файлы…") {
        close()
        // The safe cast gives null when the window is not a Frame, and that null is passed on as
        // the parent.
        val files = com.zenmerex.desktop.DesktopDialogs.pickFiles(window as? Frame, false)
        // The chosen files replace the current attachments rather than being added to them. An
        // empty pick leaves the existing list untouched.
        if (files.isNotEmpty()) container.inbox.attachments.value = files.map { FileSource(it) }
    }
    Item("Вставить из буфера", "Ctrl+V") {
        close()
        // Any exception from reading the clipboard becomes an empty list, and an empty result
        // leaves the attachments unchanged.
        val files = runCatching { com.zenmerex.desktop.DesktopClipboard.files(com.zenmerex.desktop.DesktopPaths.spoolDir) }
            .getOrDefault(emptyList())
        if (files.isNotEmpty()) container.inbox.attachments.value = files.map { FileSource(it) }
    }
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    Item("Спрятать в трей", "Ctrl+W") {
        close()
        // Hiding is left to the caller's onHide; the menu only closes itself first.
        onHide()
    }
    Item("Выйти", "Ctrl+Q") {
        close()
        onQuit()
    }
}

// Edit menu items of the title bar menu (undo, redo, cut, copy, paste, select all, search).
// Each item closes the menu first, then sends the matching Ctrl shortcut to the window.
@Composable
private fun MenuScope.EditMenuItems(window: Window?, command: (ShellCommand) -> Unit, close: () -> Unit) {
    // Undo and the other edit items act on whatever component holds focus when the posted key
    // events run, not on a fixed target.
    Item("Отменить", "Ctrl+Z", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_Z)
    })
    Item("Повторить", "Ctrl+Y", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_Y)
    })
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    Item("Вырезать", "Ctrl+X", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_X)
    })
    Item("Копировать", "Ctrl+C", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_C)
    })
    Item("Вставить", "Ctrl+V", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_V)
    })
    Item("Выделить всё", "Ctrl+A", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_A)
    })
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    // Search goes through the shell command flow instead of a synthetic key event, unlike the
    // other items of this menu.
    Item("Поиск по чатам", "Ctrl+K", onClick = {
        close()
        command(ShellCommand.Search)
    })
}

@Composable
private fun aboutTextButton(aboutDelegate: MutableState<Boolean>) {
    // Remembered without a key, so the button keeps one click lambda, which only clears the flag.
    val bump = remember { { aboutDelegate.value = false } }
    TextButton(
        onClick = bump,
    ) {
        Text("OK")
    }
}

@Composable
private fun titleBarMenuContent(
    onHelp: () -> Unit,
    aboutDelegate: MutableState<Boolean>,
    menu: MenuScope,
    close: () -> Unit,
) {
    // Keyed on close and onHelp, so a new callback from the caller produces a new action rather
    // than calling a stale one.
    val helpAction = remember(close, onHelp) { { close(); onHelp() } }
    menu.Item("Горячие клавиши", shortcut = "Ctrl+/", onClick = helpAction)

    // The update history is shown only after the menu has closed.
    val newAction = remember(close) { { close(); com.zenmerex.app.core.update.UpdateCenter.showHistory() } }
    menu.Item("Что нового", onClick = newAction)

    // Opening the logs folder may fail (no desktop support, missing folder); the failure is ignored.
    val logAction: () -> Unit = remember(close, menu) {
        { close(); menu.runCatching { Desktop.getDesktop().open(File(DesktopPaths.dataDir, "logs")) } }
    }
    menu.Item("Открыть журнал", onClick = logAction)

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

    // Setting the flag owned by TitleBar is what makes the dialog appear there on the next
    // recomposition.
    val aboutAction = remember(close) { { close(); aboutDelegate.value = true } }
    menu.Item("О ZenmeRex", onClick = aboutAction)
}

@Composable
private fun ColumnScope.menuDropdownContent(
    open: MutableState<Boolean>,
    items: @Composable MenuScope.(onClose: () -> Unit) -> Unit,
) {
    // Each item gets a callback that closes the dropdown.
    val onClose = remember { { open.value = false } }
    // The items run with the MenuScope object as receiver. Their close callback clears the given
    // open state, and the same remembered lambda is reused.
    items(MenuScope, onClose)
}

/**
 * Shared by both bars, so the main bar and the chat bar report the same two values.
 */
private fun chatTitleBarCaptionSize(
    mainHit: TitleBarHitTest,
    mainDensity: Density,
    coordinates: LayoutCoordinates,
) {
    // Uses the measured pixel height of the coordinates; for example, a 40 dp bar at density 2
    // gives 80f.
    mainHit.captionHeight = coordinates.size.height.toFloat()
    // The 6 dp border is converted with the bar's density, giving 12f at density 2.
    mainHit.resizeBorder = with(mainDensity) { 6.dp.toPx() }
}

/**
 * A 46 dp wide caption button. When [nativeHits] is given, the button's window bounds are
 * registered there under [key]. On hover the background is tinted, or turns red when [danger].
 */
@Composable
private fun CaptionButton(
    key: String,
    icon: ImageVector,
    label: String,
    danger: Boolean = false,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    nativeHits: TitleBarHitTest?,
    onClick: () -> Unit,
) {
    // One interaction source feeds both hoverable and clickable, so hover tracking and clicks
    // share state.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // A danger button turns red on hover, and other buttons get an 8% tint of the icon colour;
    // otherwise the background stays transparent.
    val bg = when {
        hovered && danger -> Color(0xFFC42B1C)
        hovered -> tint.copy(alpha = 0.08f)
        else -> Color.Transparent
    }
    // Without a hit test the button is not registered under any key.
    val captionModifier = if (nativeHits == null) Modifier else Modifier.hitArea(key, nativeHits)
    // The indication is null, so no ripple is drawn; the hover background is the only visual
    // feedback.
    Box(
        modifier = captionModifier
            .width(46.dp)
            .fillMaxHeight()
            .background(bg)
            .hoverable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(if (icon == Icons.Outlined.Remove) 16.dp else 14.dp),
            tint = if (hovered && danger) Color.White else tint,
        )
    }
}

/** Chat title bar: the tabs, or else the title, followed by the window buttons. */
@Composable
fun ChatTitleBar(
    window: Window?,
    state: WindowState,
    title: String,
    onClose: () -> Unit,
    tabs: (@Composable (Modifier) -> Unit)? = null,
) {
    val density = LocalDensity.current
    val hits = LocalTitleBarHits.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .onGloballyPositioned { chatTitleBarCaptionSize(hits, density, it) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs take the weighted slot when given; otherwise the title does, so the caption buttons
        // stay at the right edge either way.
        if (tabs != null) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 6.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The tabs get a modifier that registers them under "tabs", and they are
                // registered only if they apply it.
                tabs(Modifier.hitArea("tabs"))
            }
        } else {
            Spacer(Modifier.width(14.dp))
            // The title is kept to one line and ends in an ellipsis when it does not fit the
            // weighted width.
            AppText(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The "chat" journal name means minimising from this bar is logged separately from the
        // main bar's "main".
        WindowButtons(state, onClose, journal = "chat", nativeHits = hits)
    }
}

// Items of the title bar menu: chat and tab navigation, zoom, theme and settings.
@Composable
private fun MenuScope.titleBarExtendedMenu(
    panelDelegate: State<Boolean>,
    container: DesktopContainer,
    command: (ShellCommand) -> Unit,
    close: () -> Unit,
) {
    // The item reads panelDelegate.value during composition, so it follows the current panel flag.
    Item("Панель чатов", "Ctrl+\\", panelDelegate.value) {
        close()
        command(ShellCommand.TogglePanel)
    }
    Item("Следующий чат", "Alt+↓") {
        close()
        command(ShellCommand.NextChat)
    }
    Item("Предыдущий чат", "Alt+↑") {
        close()
        command(ShellCommand.PreviousChat)
    }
    Item("Новая вкладка", "Ctrl+T") {
        close()
        command(ShellCommand.NewTab)
    }
    Item("Следующая вкладка", "Ctrl+Tab") {
        close()
        command(ShellCommand.NextTab)
    }
    Item(
        "Предыдущая вкладка",
        "Ctrl+Shift+Tab",
    ) {
        close()
        command(ShellCommand.PreviousTab)
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
    )
    // Zoom in and out keep the menu open; resetting closes it.
    Item("Крупнее", "Ctrl+=") {
        // zoom gets a step of 1 here and -1 for the next item; the menu stays open so repeated
        // clicks can keep stepping.
        zoom(container.prefs, 1)
    }
    Item("Мельче", "Ctrl+−") {
        zoom(container.prefs, -1)
    }
    // Step 0 is passed for the reset item, which also closes the menu first.
    Item("Обычный размер", "Ctrl+0") {
        close()
        zoom(container.prefs, 0)
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
    )
    // One item is built per pair. An item is checked when prefs.themeMode equals its mode, so at
    // most one of the three is checked.
    listOf(
        ThemeMode.System to "Тема как в Windows",
        ThemeMode.Light to "Светлая тема",
        ThemeMode.Dark to "Тёмная тема",
    ).forEach { (mode, label) ->
        Item(
            label = label,
            checked = container.prefs.themeMode == mode,
        ) {
            close()
            // The chosen mode is written straight into prefs after the menu closes.
            container.prefs.themeMode = mode
        }
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
    )
    // Settings is reached through the shell command flow, like the navigation items above.
    Item("Настройки", "Ctrl+,") {
        close()
        command(ShellCommand.Settings)
    }
}
