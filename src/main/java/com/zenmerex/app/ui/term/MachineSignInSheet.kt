/*
 * Shows a live remote terminal in a sheet and feeds the phone's keyboard, clipboard and taps into
 * it. MachineSignInSheet creates one MachineTerminal per launch, whose calls go to the launch's
 * machine through the client. It runs the terminal in a LaunchedEffect keyed on a restart round
 * and closes it on disposal in a scope that outlives the sheet. TerminalView measures one
 * monospace cell and turns its constraints into columns and rows that it pushes through resize. It
 * also maps key presses to TermKey codes or text and keeps the list pinned to the bottom while
 * following is on. termLine and runStyle turn each TermScreen line of runs into styled text with
 * an inverted cursor cell.
 */
package com.zenmerex.app.ui.term

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.MachineTerminal
import com.zenmerex.app.core.term.TermKey
import com.zenmerex.app.core.term.TermLinks
import com.zenmerex.app.core.term.TermRun
import com.zenmerex.app.core.term.TermScreen
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Sheet with a live terminal on a machine: a shell, or the command [TerminalLaunch.command] typed at
 * its prompt (an agent's sign-in). Links the machine reports can be opened or copied here, the
 * clipboard pasted in, and the session restarted.
 */
@Composable
fun MachineSignInSheet(client: HappierClient, launch: TerminalLaunch, onDismiss: () -> Unit) {
    // Rebuilt only for a new launch. A null payload is sent as an empty JSON object, and every
    // call carries launch.machineId and 30_000L.
    val term = remember(launch) {
        MachineTerminal(
            rpc = { type, payload -> client.machineRpc(launch.machineId, type, payload ?: JsonObject(emptyMap()), 30_000L) },
            key = launch.key,
            command = launch.command,
        )
    }
    // Keyed on launch, so a new launch starts counting rounds from zero again.
    val round = remember(launch) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Each round is one run of the session; a restart bumps the round and so starts the next run.
    LaunchedEffect(term, round.intValue) { term.run() }
    DisposableEffect(term) {
        // Closing outlives the sheet: the scope of the sheet is torn down with it.
        onDispose { CoroutineScope(Dispatchers.Default).launch(NonCancellable) { term.close() } }
    }
    // All three are read from term, so a new launch switches every view below to the new terminal.
    val state by term.state.collectAsState()
    val links by term.links.collectAsState()
    val screen by term.screen.collectAsState()
    val uri = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    AdaptiveSheet(onDismiss, guarded = true) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AppText(launch.title, style = MaterialTheme.typography.titleLarge)
            launch.hint?.let { Hint(it) }
            // Running adds nothing here because the grid below shows the session itself. Ended
            // mentions the exit code only when one is known.
            when (val s = state) {
                MachineTerminal.State.Starting -> Hint("Открываю окно команд на компьютере…")
                MachineTerminal.State.Running -> Unit
                is MachineTerminal.State.Away -> Notice(s.message, warn = true)
                is MachineTerminal.State.Failed -> Notice(s.message, isError = true)
                is MachineTerminal.State.Ended -> Hint("Окно команд закрылось" + (s.code?.let { " (код $it)" } ?: "") + ".")
            }
            // The fixed 360.dp height is what TerminalView derives its row count from.
            TerminalView(term, Modifier.fillMaxWidth().height(360.dp))
            // Each link the terminal reports gets its own block. The url shown, opened and copied
            // is the completed one, not link.url.
            links.forEach { link ->
                // A wrapped link is joined with the rest of it found on the screen.
                val url = TermLinks.complete(link.url, screen)
                Column {
                    AppText(url, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                    // The hint appears whenever TermLinks.loopback returns anything for the
                    // completed url.
                    if (TermLinks.loopback(url) != null) Hint("Эта ссылка открывается только на самом компьютере.")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // link.auth only changes the label; both labels open the same url.
                        TextButton({ uri.openUri(url) }) { AppText(if (link.auth) "Открыть вход" else "Открыть") }
                        TextButton({ clipboard.setText(AnnotatedString(url)) }) { AppText("Копировать") }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Paste is enabled only while the state is Running; with an empty clipboard
                // nothing is sent.
                TextButton({ clipboard.getText()?.text?.let(term::paste) }, enabled = state == MachineTerminal.State.Running) {
                    Icon(Icons.Outlined.ContentPaste, null)
                    AppText("Вставить")
                }
                // Restart runs in the sheet scope. The round moves only after term.restart
                // returns, and the new round relaunches run() through the effect above.
                TextButton({ scope.launch { restartAndBumpRound(term, round) } }) {
                    Icon(Icons.Outlined.Refresh, null)
                    AppText("Перезапустить")
                }
                TextButton(onDismiss) { AppText("Закрыть") }
            }
        }
    }
}

/** Text style of the terminal grid: one monospace cell per character. */
private val TermStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 16.sp)

/**
 * Default text colour of the grid; the cursor cell swaps it with TermBackground.
 */
private val TermForeground = Color(0xFFC9D1D9)
private val TermBackground = Color(0xFF1E1E1E)

/**
 * The terminal grid of [term]: its lines (history first), keyboard input while focused, and the
 * size in cells pushed to the machine as the view is laid out.
 */
@Composable
internal fun TerminalView(term: MachineTerminal, modifier: Modifier = Modifier) {
    val screen by term.screen.collectAsState()
    val list = rememberLazyListState()
    // follow starts on, so a new terminal view opens pinned to the newest line.
    val follow = remember { mutableStateOf(true) }
    val focus = remember { FocusRequester() }
    val clipboard = LocalClipboardManager.current
    val measurer = rememberTextMeasurer()
    // Measured once per measurer. Every character is taken to be as wide and tall as an M in the
    // monospace style, and cols and rows below rely on that.
    val cell = remember(measurer) { measurer.measure("M", TermStyle).size }
    // Remembered per list state, so the scroll callbacks keep writing to the same follow flag.
    val connection = remember(list) { FollowScrollConnection(list, follow) }
    BoxWithConstraints(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(TermBackground)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Keys that need an escape sequence map to TermKey. C, D and Z map only with Ctrl
                // held, and null falls through to the text branches below.
                val special = when (e.key) {
                    Key.Enter, Key.NumPadEnter -> TermKey.Enter
                    Key.Backspace -> TermKey.Backspace
                    Key.Tab -> TermKey.Tab
                    Key.Escape -> TermKey.Esc
                    Key.DirectionUp -> TermKey.Up
                    Key.DirectionDown -> TermKey.Down
                    Key.DirectionLeft -> TermKey.Left
                    Key.DirectionRight -> TermKey.Right
                    Key.MoveHome -> TermKey.Home
                    Key.MoveEnd -> TermKey.End
                    Key.PageUp -> TermKey.PageUp
                    Key.PageDown -> TermKey.PageDown
                    Key.Delete -> TermKey.Delete
                    Key.C -> if (e.isCtrlPressed) TermKey.CtrlC else null
                    Key.D -> if (e.isCtrlPressed) TermKey.CtrlD else null
                    Key.Z -> if (e.isCtrlPressed) TermKey.CtrlZ else null
                    else -> null
                }
                when {
                    // Order matters here. Special keys win, so Ctrl+C goes out as TermKey.CtrlC,
                    // and Ctrl+V pastes before the generic Ctrl+letter branch could send it as
                    // 0x16.
                    special != null -> term.key(special)
                    e.isCtrlPressed && e.key == Key.V -> clipboard.getText()?.text?.let(term::paste)
                    // Any other Ctrl+letter goes out as its control code, e.g. Ctrl+L as 0x0C.
                    e.isCtrlPressed && e.utf16CodePoint.toChar().lowercaseChar() in 'a'..'z' ->
                        term.send((e.utf16CodePoint.toChar().lowercaseChar() - 'a' + 1).toChar().toString())
                    // A key with no character (Shift, Ctrl, ...) carries U+FFFF, which is no character.
                    e.utf16CodePoint > 0 && !Character.isISOControl(e.utf16CodePoint) && Character.isDefined(e.utf16CodePoint) ->
                        term.send(String(Character.toChars(e.utf16CodePoint)))
                    else -> return@onPreviewKeyEvent false
                }
                // Returning true consumes the key so it is not handled again further down; the
                // else branch returns false and lets unhandled keys through.
                true
            }
            .focusRequester(focus)
            .focusable()
            .clickable(remember { MutableInteractionSource() }, null) { focus.requestFocus() },
    ) {
        // The list below is padded 4.dp on each side, each side rounded to whole pixels.
        val pad = with(LocalDensity.current) { 4.dp.roundToPx() * 2 }
        // For example, a 720 px wide box at density 2 loses 16 px of padding; with 16 px cells
        // that gives (720 - 16) / 16 = 44 columns. A cell of zero size counts as 1 px, and the
        // grid never drops below 2 by 2.
        val cols = ((constraints.maxWidth - pad) / cell.width.coerceAtLeast(1)).coerceAtLeast(2)
        val rows = ((constraints.maxHeight - pad) / cell.height.coerceAtLeast(1)).coerceAtLeast(2)
        // Reruns only when cols or rows change, so the machine gets one resize per new size,
        // starting with the first layout.
        LaunchedEffect(cols, rows) { reportSize(term::resize, cols, rows) }
        val s = screen
        // No screen yet means an empty list.
        val count = s?.lines?.size ?: 0
        // Keyed on the screen value, so every new screen from the machine scrolls to its last line
        // while following is on.
        LaunchedEffect(s) { followToEnd(count, list, follow) }
        // Takes focus once on entry, so typing reaches the terminal without a tap first; a tap on
        // the box requests focus again.
        LaunchedEffect(Unit) { focus.requestFocus() }
        // The connection sits outside the padding and sees the list's own scrolls, which is how it
        // switches following on and off.
        LazyColumn(Modifier.fillMaxSize().nestedScroll(connection).padding(4.dp), state = list) {
            // s!! is reached only when count is above zero, which requires s to be non-null.
            items(count) { i ->
                Text(termLine(s!!, i), style = TermStyle, color = TermForeground, softWrap = false, maxLines = 1)
            }
        }
    }
}

/** Line [row] of [screen] as styled text, with the cursor cell shown inverted. */
private fun termLine(screen: TermScreen, row: Int): AnnotatedString = buildAnnotatedString {
    // lines holds the history first and then the visible screen, so the cursor's row is offset by
    // historyLines. With 100 history lines and cursorY 2, the cursor is on row 102. A value of -1
    // means no cursor on this line.
    val cursor = if (screen.cursorVisible && row == screen.historyLines + screen.cursorY) screen.cursorX else -1
    var at = 0
    for (run in screen.lines[row]) {
        withStyle(runStyle(run)) { append(run.text) }
        at += run.text.length
    }
    // For text abc and cursor 5, at goes 3, 4, 5 with a space each time, so the line becomes 6
    // characters and the range 5 to 6 is inverted.
    if (cursor >= 0) {
        // The cursor may stand past the line's last character; the line is padded up to it.
        while (at <= cursor) { append(' '); at++ }
        addStyle(SpanStyle(color = TermBackground, background = TermForeground), cursor, cursor + 1)
    }
}

/**
 * A run with no colour gets Unspecified, so the Text colour TermForeground and the box background
 * show through. dim fades only an explicit foreground, to 60 percent alpha.
 */
private fun runStyle(run: TermRun) = SpanStyle(
    color = run.fg?.let { Color(it) }?.let { if (run.dim) it.copy(alpha = 0.6f) else it } ?: Color.Unspecified,
    background = run.bg?.let { Color(it) } ?: Color.Unspecified,
    fontWeight = if (run.bold) FontWeight.Bold else null,
    fontStyle = if (run.italic) FontStyle.Italic else null,
    textDecoration = if (run.underline) TextDecoration.Underline else null,
)

/**
 * Follow-to-end: прокрутка пользователем к истории отключает следование за концом,
 * прокрутка до самого низа — включает снова.
 * Возвращаем `Offset.Zero`/`Velocity.Zero`, не мешая реальному скроллу.
 */
private fun FollowScrollConnection(list: LazyListState, follow: MutableState<Boolean>): NestedScrollConnection =
    object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            when {
                consumed.y > 0f -> follow.value = false            // пользователь листает к истории -> OFF
                // canScrollForward is false only at the very end, so following resumes once the
                // bottom is actually reached.
                consumed.y < 0f && !list.canScrollForward -> follow.value = true   // дошли до низа -> ON
            }
            return Offset.Zero
        }
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            // Flings never turn following off. This catches a fling that reaches the bottom after
            // the drag stopped short of it.
            if (!list.canScrollForward) follow.value = true        // fling до упора низа -> ON
            return Velocity.Zero
        }
    }

/** Автопрокрутка к нижней строке, если включено следование за концом. */
private suspend fun followToEnd(count: Int, list: LazyListState, follow: MutableState<Boolean>) {
    // An empty list returns early because index count - 1 would be -1.
    if (!follow.value || count <= 0) return
    // requestScrollToItem moves the list on its next layout without animating.
    list.requestScrollToItem(count - 1)
}

/** Сообщает размер экрана терминала в колонках и строках. */
private suspend fun reportSize(onSize: (Int, Int) -> Unit, cols: Int, rows: Int) = onSize(cols, rows)

/** Перезапускает терминал и увеличивает номер раунда. */
private suspend fun restartAndBumpRound(term: MachineTerminal, round: MutableIntState) {
    // The round advances only after restart returns, so a restart that throws leaves it unchanged.
    term.restart(); round.intValue = round.intValue + 1
}
