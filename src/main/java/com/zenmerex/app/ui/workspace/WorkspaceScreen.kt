/*
 * Shows a full-screen workspace for one session's remote machine. A top bar holds a back button, a
 * title and the working folder. Below it sits either a tab row (changes, files, history and
 * command) or a single file or diff view that replaces the tabs. The selected tab index, the open
 * viewer and the media overlay target are hoisted in WorkspaceScreen and passed to
 * WorkspaceScreenContent, so both write to the same states. Back closes an open viewer before it
 * leaves the screen. Each tab and viewer loads its data from HappierClient in a LaunchedEffect and
 * shows a loading, error, empty or content state from the result.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.theme.ExtraColors
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.HorizontalDivider
import com.zenmerex.app.ui.IconButton
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.ListItem
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.ui.TextButton
import java.util.Date
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.ui.chat.formatBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.ImeAction
import com.zenmerex.app.ui.AppCard
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.theme.monoFamily as monoFontFamily
import com.zenmerex.app.ui.theme.monoStyle
import androidx.compose.runtime.MutableIntState
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import com.zenmerex.app.core.assistants.Assistants
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.WrapText

/**
 * Two million bytes, the same figure FileViewer compares a file's byte count against before it
 * shows the file.
 */
private const val MAX_VIEW_BYTES = 2_000_000

/** Full-screen file + git workspace for a session (Changes/Files/History/Command). */
@Composable
fun WorkspaceScreen(
    client: HappierClient,
    session: SessionInfo,
    onBack: () -> Unit,
    onInsertPath: (String) -> Unit,
) {
    // May be null; WorkspaceScreenContent then shows only a message in place of the tabs, because
    // every tab needs a machine to query.
    val machineId = session.machineId
    // Sessions without a path fall back to the filesystem root, so every tab always has a
    // directory to work in.
    val root = session.path ?: "/"
    // rememberSaveable keeps the selected tab across configuration changes. The viewer and media
    // states below use plain remember and start empty after recreation.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // Null means the tab row is shown. A Viewer.File or Viewer.Diff replaces the tabs with that
    // view until it is set back to null.
    val viewer = remember { mutableStateOf<Viewer?>(null) }
    // Any non-null target draws the media overlay above the workspace. The overlay's close
    // callback resets it to null.
    val media = remember { mutableStateOf<FileTarget?>(null) }

    // Media viewer overlay; closing it clears the target.
    media.value?.let { target -> FileViewer(target) { media.value = null } }

    // In-workspace back handling: close the open file before leaving.
    BackHandler {
        // With a viewer open this only clears it, which brings back the tabs. Only when no viewer
        // is open does it call onBack and leave.
        onViewerBack(onBack, viewer)
    }

    // The surface paints the theme background over the whole screen, so the overlay-free content
    // never shows through to the window.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The state holders themselves are passed, not their values, so the tabs and the top bar
        // write the same viewer, tab and media states that BackHandler reads.
        WorkspaceScreenContent(machineId, client, root, onInsertPath, session, onBack, viewer, tab, media)
    }
}

/**
 * Shared placeholder that tabs and viewers show while their first result is still null.
 */
@Composable
private fun Loading() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp))
    }
}

/**
 * Error line in the theme's error colour with 20dp padding. Tabs and viewers show it in place of
 * content when a load fails.
 */
@Composable
private fun ErrorText(msg: String) {
    AppText(msg, modifier = Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Maps a change kind to a one-letter mark, for example "untracked" to "U" and "conflicted" to "!".
 * Any string not listed, including an empty one, maps to "M".
 */
internal fun kindLabel(kind: String): String = when (kind) {
    "added" -> "A"
    "untracked" -> "U"
    "deleted" -> "D"
    "renamed" -> "R"
    "copied" -> "C"
    "conflicted" -> "!"
    else -> "M"
}

/**
 * Composable function from a line's text to a pair of foreground and background colours. CodeLines
 * calls it once per row while composing that row.
 */
private typealias LineStyle = @Composable (String) -> Pair<Color, Color>

// Diff, history and command colours of the workspace, taken from the theme's extra colours.
private val ExtraColors.accentTeal: Color get() = muted
private val ExtraColors.addText: Color get() = success
/**
 * Added-line background: the success colour at 12% alpha, so the text stays readable on top of it.
 */
private val ExtraColors.addBg: Color get() = success.copy(alpha = 0.12f)
private val ExtraColors.delText: Color get() = danger
private val ExtraColors.delBg: Color get() = danger.copy(alpha = 0.12f)
private val ExtraColors.accentViolet: Color @Composable get() = MaterialTheme.colorScheme.primary
private val ExtraColors.accent: Color @Composable get() = MaterialTheme.colorScheme.primary
private val ExtraColors.gutter: Color get() = muted
private val ExtraColors.toolSuccess: Color get() = success
private val ExtraColors.toolError: Color get() = danger
/**
 * The container colours equal the line colours. ShellTab lightens them itself with alpha 0.35 for
 * card fills and 0.45 for borders.
 */
private val ExtraColors.toolSuccessContainer: Color get() = success
private val ExtraColors.toolErrorContainer: Color get() = danger
private val ExtraColors.toolResult: Color get() = codeText

/** Diff loaded by [load], colored per line (added/removed/hunk/file headings). */
@Composable
private fun DiffViewer(load: suspend () -> String) {
    // Null while loading. After a load it holds the diff text split into lines, with trailing
    // blank lines removed.
    var lines by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the loader lambda. Each Viewer.Diff built by openScmDiff or openCommitDiff carries
    // a fresh lambda, so opening a diff loads it, while recomposing the same viewer does not
    // reload it.
    LaunchedEffect(load) {
        // For example, "a\nb\n" splits into "a", "b" and "", and dropLastWhile leaves "a" and "b".
        // An empty response becomes an empty list, which shows the no-changes note.
        runCatching { load() }
            .onSuccess { text -> lines = text.lines().dropLastWhile { it.isEmpty() } }
            .onFailure { e -> error = ErrorText.of(e) }
    }
    // Read once here because the line-style lambda below runs inside CodeLines' lazy items, where
    // it uses this captured value.
    val extra = LocalExtraColors.current
    // Branch order sets priority: an error wins over everything, then null means still loading,
    // then an empty list gets its own note.
    when {
        error != null -> ErrorText(error ?: "")
        lines == null -> Loading()
        (lines ?: emptyList()).isEmpty() ->
            AppText("Изменений нет", modifier = Modifier.padding(20.dp))
        else ->
            CodeLines(
                lines ?: emptyList(),
                wrap = LocalDisplayPrefs.current.wrapDiffs,
                numbered = LocalDisplayPrefs.current.diffLineNumbers,
            ) { l ->
                when {
                    // File headers are tested before the single "+" and "-" cases. Otherwise "+++
                    // b/x" would take the added-line colours.
                    l.startsWith("+++") || l.startsWith("---") -> extra.accentTeal to Color.Transparent
                    l.startsWith("+") -> extra.addText to extra.addBg
                    l.startsWith("-") -> extra.delText to extra.delBg
                    // Hunk headers starting with "@@" get the accent colour and no background.
                    l.startsWith("@@") -> extra.accentViolet to Color.Transparent
                    // Git header and index lines get the same colours as context lines; the branch
                    // only names them separately.
                    l.startsWith("diff --git") || l.startsWith("index ") ->
                        MaterialTheme.colorScheme.onSurfaceVariant to Color.Transparent
                    else -> MaterialTheme.colorScheme.onSurfaceVariant to Color.Transparent
                }
            }
    }
}

@Composable
private fun CodeLines(lines: List<String>, wrap: Boolean, numbered: Boolean = true, style: LineStyle) {
    // Used only by the non-wrapping branch, where the whole list scrolls sideways together.
    val h = rememberScrollState()
    // Width of the gutter = digits of the largest line number.
    val digits = lines.size.toString().length
    // Selection spans rows, so a user can select and copy text across several lines of a file or
    // diff. For example, 1,234 lines give a four-character gutter.
    SelectionContainer {
        // When wrapping, each row fills the width and its text takes the remaining weight, so long
        // lines break. Without wrapping, lines keep their full length and the list scrolls
        // horizontally.
        if (wrap) {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 6.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                // Line numbers start at 1 from the zero-based index.
                itemsIndexed(lines) { i, ln ->
                    val (fg, bg) = style(ln)
                    DiffRow(ln, i + 1, digits, numbered, fg, bg, Modifier.fillMaxWidth().background(bg), wrap)
                }
            }
        } else {
            // The horizontal scroll wraps the lazy list, so every row shifts by the same amount
            // and columns stay aligned while scrolling.
            LazyColumn(
                Modifier.fillMaxSize().horizontalScroll(h).padding(horizontal = 6.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                itemsIndexed(lines) { i, ln ->
                    val (fg, bg) = style(ln)
                    // Without fillMaxWidth the background covers only the row's own width, so a
                    // tinted line ends where its text ends.
                    DiffRow(ln, i + 1, digits, numbered, fg, bg, Modifier.background(bg), wrap)
                }
            }
        }
    }
}

@Composable
private fun DiffRow(ln: String, num: Int, digits: Int, numbered: Boolean, fg: Color, bg: Color, rowModifier: Modifier, wrap: Boolean) {
    // One pixel-thin vertical gap keeps tinted neighbouring lines visually separate.
    Row(rowModifier.padding(vertical = 1.dp)) {
        // The numbered gutter is optional; FileViewer always asks for it through the default, and
        // DiffViewer follows the display preference.
        if (numbered) {
            AppText("%${digits}d".format(num).replace(' ', ' '), size = 11.sp,
                color = LocalExtraColors.current.gutter, fontFamily = FontFamily.Monospace, maxLines = 1)
            Spacer(Modifier.width(8.dp))
        }
        // Weight is applied only when wrapping. Otherwise the text measures at its natural width
        // and the outer horizontal scroll takes the overflow.
        AppText(ln, size = 12.5.sp, color = fg, fontFamily = FontFamily.Monospace, modifier = if (wrap) Modifier.weight(1f) else Modifier)
    }
}

@Composable
private fun historyTabItemContent(
    c: HappierClient.Commit,
    onOpen: (HappierClient.Commit) -> Unit,
) {
    // The whole row is the click target and passes the commit to onOpen, which opens its diff.
    Row(
        Modifier.fillMaxWidth().clickable { onOpen(c) }.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The short sha sits in a fixed 64dp column, so commit messages start at the same x
        // position on every row.
        Text(c.shortSha, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
            color = LocalExtraColors.current.accent, modifier = Modifier.width(64.dp))
        Column(Modifier.weight(1f)) {
            // The message is limited to two lines with an ellipsis, so long commit bodies do not
            // stretch a row.
            Text(c.message, style = MaterialTheme.typography.bodyMedium, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            // Author, or "?" when missing, plus the date with "T" replaced by a space and cut to
            // 16 characters, turning "YYYY-MM-DDTHH:MM:SS" into "YYYY-MM-DD HH:MM". A null date
            // adds nothing.
            Text(
                (c.author ?: "?") + (c.date?.let { " · ${it.replace("T", " ").take(16)}" } ?: ""),
                style = MaterialTheme.typography.labelSmall, color = LocalExtraColors.current.muted,
            )
        }
    }
}

/**
 * Adds one row per commit held in the state to a lazy list scope. A null list adds no rows.
 */
private fun LazyListScope.historyTabItems(
    commits: MutableState<List<HappierClient.Commit>?>,
    onOpen: (HappierClient.Commit) -> Unit,
) {
    // Null is treated as empty, so the lazy list simply shows nothing while the state is unset.
    val commitList = commits.value ?: emptyList()
    // Rows are keyed by full sha, and lazy list keys must be unique, so each commit must appear
    // once.
    items(commitList, key = { it.sha }) { historyTabItemContent(it, onOpen) }
}

/**
 * Stores a new command text into its state. It takes the state as a parameter, so one lambda
 * instance serves every caller.
 */
private val shellTabOnCommandChange: (MutableState<String>, String) -> Unit = { command, s ->
    command.value = s
}

/**
 * Shows a small spinner while a command runs and the send icon otherwise.
 */
@Composable
private fun shellTabRunIcon(running: MutableState<Boolean>) {
    // The 20dp size and 2dp stroke match the spinner ShellTab draws inside its own run button.
    if (running.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    else Icon(androidx.compose.material.icons.Icons.AutoMirrored.Outlined.Send, contentDescription = "Выполнить")
}

// Type switches over Viewer.File / Viewer.Diff, linked lazily and cached per cell.
private fun typeSwitchFirst(value: Any?, restart: Int): Int {
    // Cell 0 caches the linked call site. The first call links it through
    // SwitchBootstraps.typeSwitch with the labels Viewer.File and Viewer.Diff. A LinkageError is
    // stored instead, so every later call rethrows that same error rather than retrying.
    val linked = LinkageCache.cells.get(0) ?: try {
        // keep stores the result only if the cell is still empty, so when two threads link at once
        // both end up using the first stored entry.
        LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", switchSiteType(), Viewer.File::class.java, Viewer.Diff::class.java), null)
    } catch (error: LinkageError) {
        LinkageCache.keep(0, null, error)
    }
    // The site returns the index of the first label matching value at or after restart: 0 for
    // Viewer.File, 1 for Viewer.Diff, 2 for any other object and -1 for null.
    try {
        // The call uses the exact type from switchSiteType, an Object and an int in and an int
        // out, which is the type site checks when linking.
        return (linked!!.get() as CallSite).target.invokeExact(value, restart) as Int
    } catch (thrown: Throwable) {
        // pass rethrows the caught throwable unchanged, whatever its class, even though its
        // declared return type is RuntimeException.
        throw LinkageCache.pass<RuntimeException>(thrown)
    }
}

/**
 * Call site type (Object, int) returning int: the value to test and the label index to start from.
 */
private fun switchSiteType(): MethodType = MethodType.methodType(Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType)

/**
 * Cell 1 caches the handle to the static SwitchBootstraps.typeSwitch. Both switch functions share
 * it, so the lookup runs at most once per successful store.
 */
private fun bootstrapHandle(): MethodHandle {
    val linked = LinkageCache.cells.get(1) ?: try {
        // The lookup type comes from bootstrapType and must match typeSwitch's declared signature,
        // or findStatic throws.
        LinkageCache.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
        // A reflective failure is converted into the matching LinkageError, so the cell keeps only
        // that one error type.
        LinkageCache.keep(1, null, LinkageCache.failure(error))
    } catch (error: LinkageError) {
        LinkageCache.keep(1, null, error)
    }
    // get either returns the cached handle or rethrows the stored error.
    return linked!!.get() as MethodHandle
}

/**
 * Same labels as typeSwitchFirst but its own cell 2, so the two switches link and cache
 * independently.
 */
private fun typeSwitchSecond(value: Any?, restart: Int): Int {
    val linked = LinkageCache.cells.get(2) ?: try {
        LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", switchSiteType(), Viewer.File::class.java, Viewer.Diff::class.java), null)
    } catch (error: LinkageError) {
        LinkageCache.keep(2, null, error)
    }
    try {
        return (linked!!.get() as CallSite).target.invokeExact(value, restart) as Int
    } catch (thrown: Throwable) {
        throw LinkageCache.pass<RuntimeException>(thrown)
    }
}

/**
 * Holds either a linked value or the error that linking raised, never both in practice. get
 * rethrows the error on every call, so a failed link stays failed.
 */
private class LinkageCache private constructor(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
        // The stored error instance itself is rethrown, so every caller sees the same object.
        error?.let { throw it }
        return value
    }

    companion object {
        /**
         * Three cells: 0 and 2 hold the two switch call sites, and 1 holds the bootstrap handle.
         */
        val cells = AtomicReferenceArray<LinkageCache?>(3)

        /**
         * compareAndSet writes only into an empty cell, and the following get returns whatever the
         * cell now holds, which may be another thread's entry.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError? = null): LinkageCache? {
            cells.compareAndSet(cell, null, LinkageCache(value, error))
            return cells.get(cell)
        }

        /**
         * The cast to T is erased at runtime, so the throwable leaves unchanged whatever its type.
         * The return type only lets callers write throw in front of the call.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T

        /**
         * Uses the exception's cause when that is already a LinkageError. Otherwise it maps it,
         * for example NoSuchMethodException to NoSuchMethodError. The new error's cause is set to
         * the original cause, or to the exception itself when there is none.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError = (thrown.cause as? LinkageError) ?: when (thrown) {
            is NoSuchMethodException -> NoSuchMethodError(thrown.message)
            is NoSuchFieldException -> NoSuchFieldError(thrown.message)
            is IllegalAccessException -> IllegalAccessError(thrown.message)
            else -> IncompatibleClassChangeError(thrown.message)
        }.also { it.initCause(thrown.cause ?: thrown) }

        /**
         * Invokes the bootstrap with lookup, name, type and labels. It then requires a CallSite
         * whose target type equals the requested type (arguments[2]). Errors pass through, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any = try {
            bootstrap.invokeWithArguments(*arguments).also { if (it !is CallSite) throw ClassCastException(); if (it.target.type() != arguments[2]) throw WrongMethodTypeException() }
        } catch (error: Error) { throw error } catch (thrown: Throwable) { throw BootstrapMethodError(thrown) }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. It runs the
         * bootstrap and casts the result to the class given as arguments[2] through an identity
         * handle, with the same error wrapping as site.
         */
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) { throw error } catch (thrown: Throwable) { throw BootstrapMethodError(thrown) }
    }
}

/**
 * Shape of SwitchBootstraps.typeSwitch: Lookup, name, MethodType and an Object array of labels in,
 * CallSite out.
 */
private fun bootstrapType(): MethodType = MethodType.methodType(
    CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java)
)

// Lists the uncommitted changes of a machine's repository.
@Composable
private fun ChangesTab(
    client: HappierClient,
    machineId: String,
    root: String,
    onOpen: (HappierClient.ScmEntry) -> Unit,
) {
    // Null shows the loading header and placeholder. The refresh button also resets it to null
    // before reloading.
    var status by remember { mutableStateOf<HappierClient.ScmStatus?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counter used only as the effect key. Incrementing it restarts the status request.
    var reload by remember { mutableIntStateOf(0) }
    val extra = LocalExtraColors.current
    // A failed request leaves status as it was. After a refresh status is null, so the error
    // branch shows.
    LaunchedEffect(reload) {
        // Clears the previous error first; otherwise a stale message would keep hiding a
        // successful reload.
        error = null
        runCatching { client.scmStatus(machineId, root) }
            .onSuccess { status = it }
            .onFailure { error = ErrorText.of(it) }
    }
    // Copied into a local so the null and isRepo checks below can smart-cast it.
    val s = status
    Column(Modifier.fillMaxSize()) {
        // Header: branch icon, a branch summary taking the remaining width, the line totals, then
        // refresh.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.CallSplit,
                null,
                Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(8.dp))
            // For a repository the text is the branch, or "detached" when none, then the upstream
            // and ahead/behind counts. For example, branch main tracking origin/main, 2 ahead and
            // 0 behind, gives "main → origin/main ↑2".
            AppText(
                when {
                    s == null -> "Загрузка…"
                    !s.isRepo -> "Папка не под Git"
                    else -> (s.branch ?: "detached") +
                            (s.upstream?.let { " → $it" } ?: "") +
                            (if (s.ahead > 0) " ↑${s.ahead}" else "") +
                            (if (s.behind > 0) " ↓${s.behind}" else "")
                },
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge
            )
            // Totals sum every entry. For example, entries with +3/−1 and +5/−0 show "+8" and
            // "−1".
            if (s != null && s.isRepo) {
                AppText(
                    "+${s.entries.sumOf { it.added }}",
                    color = extra.success,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.width(6.dp))
                AppText(
                    "−${s.entries.sumOf { it.removed }}",
                    color = extra.danger,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Resetting status brings the loading state back at once, and reload++ relaunches the
            // effect.
            IconButton({ status = null; reload++ }) {
                Icon(
                    Icons.Outlined.Refresh,
                    "Обновить"
                )
            }
        }
        HorizontalDivider()
        // Priority: an error, then loading, then the empty-repository note. A folder outside Git
        // skips the note and reaches the list, which shows whatever entries the status holds.
        when {
            error != null -> ErrorText(error ?: "")
            s == null -> Loading()
            s.isRepo && s.entries.isEmpty() -> AppText(
                "Нет незакоммиченных изменений",
                Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else -> LazyColumn {
                // Rows have no key, so they are tracked by position. Tapping one hands the entry
                // to onOpen, which opens its diff.
                items(s.entries) { e ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpen(e) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The badge has a fixed width, so the path column starts at the same x on
                        // every row.
                        ScmStatusBadge(e.status)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            AppText(
                                e.path,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Secondary line such as "staged · +3 −1", with the staged flag and
                            // per-file counts.
                            AppText(
                                "${if (e.staged) "staged" else "unstaged"} · +${e.added} −${e.removed}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Icon(
                            Icons.Default.ChevronRight,
                            null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/** A changed file's one-letter mark ("?" shows as "U"), coloured as the Changes rows colour kinds. */
@Composable
private fun ScmStatusBadge(status: String) {
    // Read once here so the colour choice below uses the theme's success and danger colours.
    val extra = LocalExtraColors.current
    // Added and untracked ("?") are success-coloured, deleted is danger-coloured, and every other
    // letter uses the primary colour.
    val color = when (status) {
        "A", "?" -> extra.success
        "D" -> extra.danger
        else -> MaterialTheme.colorScheme.primary
    }
    // A fixed 16dp column keeps paths aligned whatever letter is shown.
    AppText(if (status == "?") "U" else status, Modifier.width(16.dp), color = color, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
}

// Files tab: a path bar with a parent button and a hidden-files toggle, above a lazy list of entries
// loaded from the machine, with an error line or loading state in their place.
@Composable
private fun FilesTab(client: HappierClient, machineId: String, root: String, onOpenFile: (path: String, size: Long) -> Unit) {
    // Saveable, so the browsed directory survives recreation. It starts at the session root.
    val path = rememberSaveable { mutableStateOf(root) }
    // Null while a listing is loading; set back to null each time the path changes.
    val entries = remember { mutableStateOf<List<HappierClient.FsEntry>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saveable toggle; dot-files are hidden until it is turned on.
    val showHidden = rememberSaveable { mutableStateOf(false) }
    // Reload the listing whenever the current path changes
    LaunchedEffect(path.value) {
        // Clearing both first makes the loading state show for the new path instead of the
        // previous directory's listing or error.
        entries.value = null
        error.value = null
        // A failure leaves entries null, but the error branch below wins over the loading state.
        runCatching { client.fsList(machineId, path.value) }
            .onSuccess { entries.value = it }
            .onFailure { error.value = ErrorText.of(it) }
    }
    // Path bar on top, divider, then the error, loading or listing area.
    Column(Modifier.fillMaxSize()) {
        // Path bar: up button, current path taking the remaining width, then the hidden-files
        // toggle.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Moves to the parent, and does nothing when parent returns null. Disabled once the
            // path equals the session root after normalising, or is the filesystem root, so
            // browsing stays inside the session folder.
            IconButton({ RemotePath.parent(path.value)?.let { path.value = it } }, enabled = RemotePath.norm(path.value) != RemotePath.norm(root) && !RemotePath.isRoot(path.value), content = ComposableSingletonsWorkspaceScreen.lambda3)
            // Shows the path relative to the session root. A blank result, as at the root itself,
            // is shown as "/".
            AppText(RemotePath.relative(path.value, root).ifBlank { "/" }, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
            // Flips the hidden-files state; the listing is filtered again on the next composition
            // without a reload.
            TextButton({ showHidden.value = !showHidden.value }) { AppText(if (showHidden.value) "hide hidden" else "show hidden") }
        }
        HorizontalDivider()
        when {
            // The error shows in place of the listing; a new path clears it through the effect
            // above.
            error.value != null -> ErrorText(error.value ?: "")
            entries.value == null -> Loading()
            else -> LazyColumn {
                // Hides names starting with "." unless toggled, then puts directories first (false
                // sorts before true) and orders names case-insensitively. For example, file b.txt
                // and directories A and c list as A, c, b.txt. Tapping a directory joins its name
                // onto the path, which reruns the effect; tapping a file passes the joined path
                // and size up. Keys are names, so names must be unique in a directory.
                items(entries.value!!.filter { (showHidden.value || !it.name.startsWith(".")) }.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() })), key = { it.name }) { e ->
                    ListItem(
                        headlineContent = { AppText(e.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = {
                            val meta = buildList {
                                // Size is shown only for files; directories get no size.
                                if (!e.isDir) add(formatBytes(e.size))
                                // Zero or missing modification times are skipped. Others go to
                                // Date, which reads them as epoch milliseconds and prints them in
                                // the device's default time zone.
                                e.modified?.takeIf { it > 0 }?.let { add(Date(it).toString()) }
                            }.joinToString("  ·  ")
                            if (meta.isNotEmpty()) AppText(meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        leadingContent = { Icon(if (e.isDir) Icons.Filled.Folder else Icons.Filled.InsertDriveFile, null, tint = if (e.isDir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) },
                        modifier = Modifier.clickable(onClick = { if (e.isDir) path.value = RemotePath.join(path.value, e.name) else onOpenFile(RemotePath.join(path.value, e.name), e.size) }),
                    )
                }
            }
        }
    }
}

@Composable
private fun FileViewer(
    client: HappierClient,
    machineId: String,
    path: String,
    root: String,
    onInsertPath: (String) -> Unit,
) {
    // Null while loading. Stays null when the file is refused as too large or binary, in which
    // case error is set.
    var lines by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Saveable, so the wrap choice survives recreation. It starts off, so long lines scroll
    // sideways.
    var wrap by rememberSaveable { mutableStateOf(false) }
    // Taken during composition because the copy button's click handler runs outside it.
    val clipboard = LocalClipboardManager.current
    // Keyed on path, so opening another file reloads. The byte checks below run in order: size
    // first, then the binary test.
    LaunchedEffect(path) {
        runCatching { client.fsRead(machineId, path) }
            .onSuccess { bytes ->
                // Слишком большие и бинарные (с нулевым байтом в начале) файлы не показываем.
                if (bytes.size > 2_000_000) {
                    // More than 2,000,000 bytes is refused with a message naming the size; exactly
                    // 2,000,000 is still shown.
                    error = "Файл слишком большой для просмотра (${formatBytes(bytes.size)})"
                } else if (bytes.take(8000).any { it == 0.toByte() }) {
                    // A zero byte anywhere in the first 8,000 bytes marks the file as binary.
                    // Bytes after that are not examined.
                    error = "Бинарный файл (${formatBytes(bytes.size)})"
                } else {
                    // decodeToString reads the bytes as UTF-8. lines() keeps a trailing empty
                    // line, unlike the diff viewer's trimming.
                    lines = bytes.decodeToString().lines()
                }
            }
            .onFailure { error = ErrorText.of(it) }
    }
    // Toolbar row, divider, then the error, loading or code area.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Relative path label; it takes the remaining width and is cut with an ellipsis when
            // long.
            AppText(
                RemotePath.relative(path, root),
                Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Toggles wrapping; the label arrow shows the current mode.
            IconButton(onClick = { wrap = !wrap }) { AppText(if (wrap) "↩" else "→") }
            // Copies the whole file joined with "\n". It does nothing until lines are loaded or
            // when the file was refused.
            IconButton(onClick = {
                lines?.let { clipboard.setText(AnnotatedString(it.joinToString("\n"))) }
            }) { AppText("⧉") }
            // Hands the path relative to the session root to onInsertPath.
            IconButton(onClick = { onInsertPath(RemotePath.relative(path, root)) }) { AppText("＋") }
        }
        HorizontalDivider()
        when {
            // The refusal message for oversized or binary files uses this same error branch.
            error != null -> ErrorText(error.orEmpty())
            // The no-highlight style below gives every line the default text colour and a
            // transparent background.
            lines == null -> Loading()
            else -> CodeLines(lines.orEmpty(), wrap) { Color.Unspecified to Color.Transparent }
        }
    }
}

// The history tab: it loads the commit log for a machine and root once, then shows an error,
// a loading state, an empty note, or the list.
// Members used here but declared elsewhere in this file:
//   private fun Loading()
//   private fun ErrorText(msg: String)
//   private fun buildCommitItems(list: List<HappierClient.Commit>, onOpen: (HappierClient.Commit) -> Unit, scope: LazyListScope)
@Composable
private fun HistoryTab(client: HappierClient, machineId: String, root: String, onOpen: (HappierClient.Commit) -> Unit) {
    // Null while loading, empty when the log has no commits.
    var commits by remember { mutableStateOf<List<HappierClient.Commit>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it loads once each time this tab enters composition. Switching tabs away
    // and back creates new state and loads again.
    LaunchedEffect(Unit) {
        // The third argument is passed as 80. A failure leaves commits null, and the error branch
        // wins over loading.
        runCatching { client.scmLog(machineId, root, 80) }
            .onSuccess { commits = it }
            .onFailure { error = ErrorText.of(it) }
    }
    when {
        // Same priority as the other tabs: error, then loading, then an empty note, then the list.
        error != null -> ErrorText(error ?: "")
        commits == null -> Loading()
        // commits is non-null here, so orEmpty only guards the type; an empty list shows the
        // no-commits note.
        commits.orEmpty().isEmpty() -> AppText("Коммитов нет", Modifier.padding(20.dp))
        else -> LazyColumn { buildCommitItems(commits!!, onOpen, this) }
    }
}

/**
 * Same rows and sha keys as historyTabItems, but takes the list directly instead of a state.
 */
private fun buildCommitItems(list: List<HappierClient.Commit>, onOpen: (HappierClient.Commit) -> Unit, scope: LazyListScope) =
    scope.items(list, key = { it.sha }) { historyTabItemContent(it, onOpen) }

// Shell tab: a command input with a run button, and the list of past runs.
@Composable
private fun ShellTab(client: HappierClient, machineId: String, root: String) {
    // Newest run first. Plain remember, so the list is lost when the tab leaves composition.
    val runs = remember { mutableStateListOf<ShellRun>() }
    // Saveable draft, so unsent text survives recreation.
    var command by rememberSaveable { mutableStateOf("") }
    // True from launch until the call finishes; it blocks a second command.
    var running by remember { mutableStateOf(false) }
    // Tied to this composition, so leaving the tab cancels a command still in flight.
    val scope = rememberCoroutineScope()
    // Shared by the send key and the run button. The command is trimmed before use and the draft
    // is cleared before the call starts.
    fun exec() {
        val cmd = command.trim()
        // Blank input or a run already in progress is ignored, which keeps one command at a time.
        if (cmd.isEmpty() || running) {
            return
        }
        // Clearing the field up front lets the user type the next command while this one runs.
        command = ""
        running = true
        scope.launch {
            try {
                val dir = root
                // Runs in the session root. The fourth argument, 60_000, matches the 60-second
                // limit stated in the hint text.
                val r = client.runShell(machineId, cmd, dir, 60_000)
                // Inserting at index 0 keeps the newest run on top.
                runs.add(
                    0,
                    ShellRun(
                        command = cmd,
                        success = r.success,
                        exitCode = r.exitCode,
                        stdout = r.stdout,
                        stderr = r.stderr,
                    ),
                )
                // Keeps at most 50 runs. For example, with 51 entries removeRange(50, 51) drops
                // the oldest one.
                if (runs.size > 50) {
                    runs.removeRange(50, runs.size)
                }
            } catch (e: Throwable) {
                runs.add(
                    0,
                    ShellRun(
                        command = cmd,
                        success = false,
                        exitCode = null,
                        stdout = "",
                        stderr = "Ошибка: ${e.message ?: "неизвестная"}",
                    ),
                )
            } finally {
                // Runs on success and failure alike, so the button re-enables after every command.
                running = false
            }
        }
    }
    // Read once here; the success and error colours for each card come from it.
    val extra = LocalExtraColors.current
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Hint line above the input describing the one-command and 60-second limits.
        AppText(
            text = "Одна команда за раз в папке чата, до 60 с. Интерактивные программы не поддерживаются.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Input row: the command field takes the remaining width, followed by the run button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Single line with the IME Send action, so pressing send on the keyboard calls exec
            // just like the button.
            AppTextField(
                value = command,
                onValueChange = { command = it },
                modifier = Modifier.weight(1f),
                textStyle = monoStyle,
                placeholder = { AppText(text = "ls -la") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { exec() }),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            // Disabled while running or with blank input; exec checks both again anyway.
            IconButton(onClick = { exec() }, enabled = !running && command.isNotBlank()) {
                if (running) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Run")
                }
            }
        }
        // Run history fills the rest of the column below the input.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 8.dp),
        ) {
            // Keyed by each run's id, so ids must be unique across the list.
            items(runs, key = { it.id }) { run ->
                val cardColor = if (run.success) extra.toolSuccess else extra.toolError
                val container = if (run.success) extra.toolSuccessContainer else extra.toolErrorContainer
                // Card fill is the container colour at 35% alpha, with a 1dp border at 45%.
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    colors = CardDefaults.cardColors(containerColor = container.copy(alpha = 0.35f)),
                    border = BorderStroke(1.dp, cardColor.copy(alpha = 0.45f)),
                ) {
                    // Command line, then status, then stdout and stderr when non-blank.
                    Column(modifier = Modifier.padding(12.dp)) {
                        AppText(
                            text = "$ ${run.command}",
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = monoFontFamily),
                        )
                        // A run with an exit code shows "exit N" even when unsuccessful. Only a
                        // null code shows the error label.
                        AppText(
                            text = if (run.exitCode != null) "exit ${run.exitCode}" else "ошибка",
                            color = cardColor.copy(alpha = 0.9f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Shows at most the first 64,000 characters and 40 lines of stdout, ending
                        // with an ellipsis.
                        if (run.stdout.isNotBlank()) {
                            Text(
                                text = run.stdout.take(64_000),
                                color = LocalExtraColors.current.toolResult,
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = monoFontFamily),
                                maxLines = 40,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Shows at most the first 32,000 characters and 20 lines of stderr, in the
                        // error colour.
                        if (run.stderr.isNotBlank()) {
                            Text(
                                text = "stderr:\n${run.stderr.take(32_000)}",
                                color = MaterialTheme.colorScheme.error.copy(alpha = 0.9f),
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = monoFontFamily),
                                maxLines = 20,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Plain getter and setter for the tab index state. Each pair below does the same for one other
 * state kind, without adding any logic.
 */
private fun readWorkspaceTab(tabState: MutableIntState): Int = tabState.intValue
private fun writeWorkspaceTab(tabState: MutableIntState, value: Int) { tabState.intValue = value }

private fun readViewer(viewerState: MutableState<Viewer?>): Viewer? = viewerState.value
private fun writeViewer(viewerState: MutableState<Viewer?>, value: Viewer?) { viewerState.value = value }

private fun readMedia(mediaState: MutableState<FileTarget?>): FileTarget? = mediaState.value
private fun writeMedia(mediaState: MutableState<FileTarget?>, value: FileTarget?) { mediaState.value = value }

private fun readScmStatus(statusState: MutableState<HappierClient.ScmStatus?>): HappierClient.ScmStatus? = statusState.value
private fun writeScmStatus(statusState: MutableState<HappierClient.ScmStatus?>, value: HappierClient.ScmStatus?) { statusState.value = value }

private fun readChangesError(errorState: MutableState<String?>): String? = errorState.value
private fun writeChangesError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readChangesReload(reloadState: MutableIntState): Int = reloadState.intValue
private fun writeChangesReload(reloadState: MutableIntState, value: Int) { reloadState.intValue = value }

private fun readFilesPath(pathState: MutableState<String>): String = pathState.value
/**
 * Internal rather than private, so it can be called from elsewhere in the module.
 */
internal fun writeFilesPath(pathState: MutableState<String>, value: String) { pathState.value = value }

/**
 * These list variants take states with non-null lists.
 */
private fun readFileEntries(entriesState: MutableState<List<HappierClient.FsEntry>>): List<HappierClient.FsEntry> = entriesState.value
private fun writeFileEntries(entriesState: MutableState<List<HappierClient.FsEntry>>, value: List<HappierClient.FsEntry>) { entriesState.value = value }

private fun readFilesError(errorState: MutableState<String?>): String? = errorState.value
private fun writeFilesError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readShowHidden(showHiddenState: MutableState<Boolean>): Boolean = showHiddenState.value
private fun writeShowHidden(showHiddenState: MutableState<Boolean>, value: Boolean) { showHiddenState.value = value }

private fun readFileLines(linesState: MutableState<List<String>>): List<String> = linesState.value
private fun writeFileLines(linesState: MutableState<List<String>>, value: List<String>) { linesState.value = value }

private fun readFileViewerError(errorState: MutableState<String?>): String? = errorState.value
private fun writeFileViewerError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readWrap(wrapState: MutableState<Boolean>): Boolean = wrapState.value
private fun writeWrap(wrapState: MutableState<Boolean>, value: Boolean) { wrapState.value = value }

private fun readDiffLines(linesState: MutableState<List<String>>): List<String> = linesState.value
private fun writeDiffLines(linesState: MutableState<List<String>>, value: List<String>) { linesState.value = value }

private fun readDiffError(errorState: MutableState<String?>): String? = errorState.value
private fun writeDiffError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readCommits(commitsState: MutableState<List<HappierClient.Commit>>): List<HappierClient.Commit> = commitsState.value
private fun writeCommits(commitsState: MutableState<List<HappierClient.Commit>>, value: List<HappierClient.Commit>) { commitsState.value = value }

private fun readHistoryError(errorState: MutableState<String?>): String? = errorState.value
private fun writeHistoryError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readShellCommand(commandState: MutableState<String>): String = commandState.value
private fun writeShellCommand(commandState: MutableState<String>, value: String) { commandState.value = value }

private fun readShellRunning(runningState: MutableState<Boolean>): Boolean = runningState.value
private fun writeShellRunning(runningState: MutableState<Boolean>, value: Boolean) { runningState.value = value }

/**
 * Stores the given index as the selected tab.
 */
private fun selectWorkspaceTab(index: Int, tabState: MutableIntState) {
    writeWorkspaceTab(tabState, index)
}

/**
 * The same decision as the top bar's back button: close an open viewer, otherwise leave.
 */
private fun onViewerBack(onBack: () -> Unit, viewerState: MutableState<Viewer?>) {
    if (readViewer(viewerState) != null) {
        writeViewer(viewerState, null)
    } else {
        onBack()
    }
}

/**
 * Forwards to onViewerBack unchanged.
 */
private fun onViewerBackFromSheet(onBack: () -> Unit, viewerState: MutableState<Viewer?>) {
    onViewerBack(onBack, viewerState)
}

/**
 * Writes a viewer, or null to return to the tabs.
 */
private fun setViewer(state: MutableState<Viewer?>, v: Viewer?) { state.value = v }

/**
 * Writes a media target, or null to close the overlay.
 */
private fun setMedia(state: MutableState<FileTarget?>, v: FileTarget?) { state.value = v }

/**
 * Writes the tab index without any range check; readers such as WorkspaceScreenContent clamp it
 * themselves.
 */
private fun selectTab(i: Int, tabState: MutableIntState) { tabState.intValue = i }

/**
 * Tab titles are kept to one line.
 */
@Composable
private fun TabLabel(t: String) = AppText(t, maxLines = 1)

/** One tab per title; clicking a tab stores its index in [tabState]. */
@Composable
private fun WorkspaceTabs(tabs: List<String>, current: Int, tabState: MutableIntState) {
    // current is compared by index, so exactly one tab is marked selected when it lies in range.
    tabs.forEachIndexed { i, t ->
        val sel = current == i
        // Remembered per state and index, so each tab keeps the same click lambda across
        // recompositions.
        val select = remember(tabState, i) { { selectTab(i, tabState) } }
        // Clicking stores this tab's index in tabState.
        Tab(selected = sel, onClick = select, text = { TabLabel(t) })
    }
}

/** Open a changed entry's diff in the viewer. */
private fun openScmDiff(
    client: HappierClient,
    machineId: String,
    root: String,
    viewer: MutableState<Viewer?>,
    e: HappierClient.ScmEntry,
) {
    // The title is the file name after the last '/'. For example, "src/app/Main.kt" gives
    // "Main.kt", and a path without '/' is kept whole.
    setViewer(
        viewer,
        Viewer.Diff(e.path.substringAfterLast('/'), scmDiffLoader(client, machineId, root, e)),
    )
}

/** Open a file: text in the code viewer, any other kind in the media viewer. */
private fun openFileOrMedia(
    machineId: String,
    session: SessionInfo,
    viewer: MutableState<Viewer?>,
    media: MutableState<FileTarget?>,
    path: String,
    size: Long?,
) {
    // The kind is decided from the path alone; the file is not read here.
    val kind = MediaRefs.kind(path)
    // Only text goes to the in-screen code viewer. Every other kind opens the media overlay with
    // the name and size, which may be null.
    if (kind == FileKind.Text) {
        setViewer(viewer, Viewer.File(path))
    } else {
        setMedia(
            media,
            FileTarget(machineId = machineId, path = path, sessionId = session.id, name = path.substringAfterLast('/'), sizeBytes = size),
        )
    }
}

/** Open a commit's diff in the viewer. */
private fun openCommitDiff(
    client: HappierClient,
    machineId: String,
    root: String,
    viewer: MutableState<Viewer?>,
    c: HappierClient.Commit,
) {
    // The title is the short sha and subject separated by a space.
    setViewer(
        viewer,
        Viewer.Diff("${c.shortSha} ${c.subject}", commitDiffLoader(client, machineId, root, c)),
    )
}

/**
 * Each run of the lambda builds a new ScmEntryContentLoader for the entry and invokes it.
 */
private fun scmDiffLoader(client: HappierClient, machineId: String, root: String, e: HappierClient.ScmEntry): suspend () -> String =
    { ScmEntryContentLoader(e, client, machineId, root)() }

/**
 * The commit diff is fetched only when DiffViewer runs the lambda, not when the viewer opens.
 */
private fun commitDiffLoader(client: HappierClient, machineId: String, root: String, c: HappierClient.Commit): suspend () -> String =
    { fetchCommitDiff(client, machineId, root, c) }

@Composable
private fun WorkspaceScreenContent(machineId: String?, client: HappierClient, root: String, onInsertPath: (String) -> Unit, session: SessionInfo, onBack: () -> Unit, viewerState: MutableState<Viewer?>, tabState: MutableIntState, mediaState: MutableState<FileTarget?>) {
    // Property delegation reads and writes the hoisted states directly.
    var viewer by viewerState
    var tab by tabState
    // Insets padding keeps the content clear of the status bar, navigation bar and keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        // Top bar: back button, then the title column.
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back closes an open viewer first, otherwise leaves the screen
            IconButton(onClick = { if (viewer != null) viewer = null else onBack() }) {
                // No content description is set on the back icon.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // Two lines: the title and the working folder. A root such as /home/user/proj is shown
            // as ~/proj, and the host follows after " · " when known.
            Column(Modifier.weight(1f)) {
                // The title follows the viewer: a fixed workspace title with none open, the file
                // name for a file, and the diff's own title for a diff.
                AppText(
                    when (val current = viewer) {
                        null -> "Рабочая папка"
                        is Viewer.File -> current.path.substringAfterLast('/')
                        is Viewer.Diff -> current.title
                    },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Home directory shortened to "~", followed by the session host when known
                AppText(
                    root.replace(Regex("^/home/[^/]+"), "~") + (session.host?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Without a machine the tabs are never built, since every tab queries a machine by id.
        if (machineId == null) {
            AppText("Неизвестен компьютер чата", Modifier.padding(24.dp))
        } else {
            // An open viewer replaces the tab row entirely; the tab index is kept for when it
            // closes.
            when (val current = viewer) {
                // The tab row is shown only when no viewer is open.
                null -> {
                    // Assistant sessions have no history tab
                    val tabs = if (Assistants.isAssistant(session)) {
                        // Three tabs: changes, files and command.
                        listOf("Изменения", "Файлы", "Команда")
                    } else {
                        // Four tabs, with history between files and command.
                        listOf("Изменения", "Файлы", "История", "Команда")
                    }
                    // The saved index is clamped to the current list. For example, index 3 saved
                    // in the four-tab list becomes 2, the command tab, in the three-tab list.
                    val selected = tab.coerceIn(0, tabs.lastIndex)
                    // The clamped index marks the selected tab; clicking stores the clicked index
                    // in the shared state.
                    TabRow(selectedTabIndex = selected) {
                        tabs.forEachIndexed { index, title ->
                            Tab(selected = index == selected, onClick = { tab = index }, text = { AppText(title) })
                        }
                    }
                    // Dispatch is by title, not index, so the same index can name different tabs
                    // in the two lists. Any title not matched falls to the command tab.
                    when (tabs[selected]) {
                        "История" -> HistoryTab(client, machineId, root) { commit ->
                            openCommitDiff(client, machineId, root, viewerState, commit)
                        }
                        "Изменения" -> ChangesTab(client, machineId, root) { entry ->
                            openScmDiff(client, machineId, root, viewerState, entry)
                        }
                        "Файлы" -> FilesTab(client, machineId, root) { path, size ->
                            openFileOrMedia(machineId, session, viewerState, mediaState, path, size)
                        }
                        else -> ShellTab(client, machineId, root)
                    }
                }
                is Viewer.File -> FileViewer(client, machineId, current.path, root, onInsertPath)
                is Viewer.Diff -> DiffViewer(current.load)
            }
        }
    }
}

/** Label of the button that toggles dot-files in the file list. */
@Composable
private fun RowScope.FilesTabHiddenToggleLabel(showHidden: MutableState<Boolean>) {
    AppText(if (showHidden.value) "Скрыть .*" else "Показать .*")
}

/**
 * The icon stays the same; only its content description changes with the wrap state.
 */
@Composable
private fun FileViewerWrapIcon(wrap: MutableState<Boolean>) {
    Icon(Icons.Outlined.WrapText, if (wrap.value) "Без переноса" else "Переносить строки")
}

/** Plain file lines get no highlight. */
@Composable
private fun fileViewerSegment(it: String): Pair<Color, Color?>? = null

/**
 * Returns a pair of a tinted background and an optional text colour, the reverse of LineStyle's
 * order. Null means the line gets no styling.
 */
@Composable
private fun diffLineColors(extra: ExtraColors, l: String): Pair<Color, Color?>? = when {
    // Header and metadata lines are tested before single "+" and "-", so "+++" and "---" headers
    // never take the add or delete tint.
    l.startsWith("+++") || l.startsWith("---") || l.startsWith("diff ") || l.startsWith("index ") -> extra.muted.copy(alpha = 0.12f) to extra.muted
    l.startsWith("+") -> extra.success.copy(alpha = 0.12f) to null
    l.startsWith("-") -> extra.danger.copy(alpha = 0.12f) to null
    // Hunk headers get a 10% primary background and primary text.
    l.startsWith("@@") -> MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) to MaterialTheme.colorScheme.primary
    else -> null
}
