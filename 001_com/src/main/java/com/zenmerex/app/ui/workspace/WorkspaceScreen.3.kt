package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.theme.ExtraColors
import com.zenmerex.app.ui.theme.LocalExtraColors
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope

// Code area: scrolls horizontally unless lines are wrapped.
@Composable
private fun codeLinesContent(
    wrap: Boolean,
    horizontal: ScrollState,
    lines: List<String>,
    style: @Composable (String) -> Pair<Color, Color>,
    numbered: Boolean,
    digits: Int,
) {
    LazyColumn(
        Modifier.fillMaxSize()
            .background(LocalExtraColors.current.codeBackground)
            .then(if (wrap) Modifier else Modifier.horizontalScroll(horizontal)),
    ) {
        codeLinesItems(lines, style, wrap, numbered, digits)
    }
}

@Composable
private fun historyTabItemContent(
    c: HappierClient.Commit,
    onOpen: (HappierClient.Commit) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable { onOpen(c) }.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(c.shortSha, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
            color = LocalExtraColors.current.accent, modifier = Modifier.width(64.dp))
        Column(Modifier.weight(1f)) {
            Text(c.message, style = MaterialTheme.typography.bodyMedium, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            Text(
                (c.author ?: "?") + (c.date?.let { " · ${it.replace("T", " ").take(16)}" } ?: ""),
                style = MaterialTheme.typography.labelSmall, color = LocalExtraColors.current.muted,
            )
        }
    }
}

private fun LazyListScope.historyTabItems(
    commits: MutableState<List<HappierClient.Commit>?>,
    onOpen: (HappierClient.Commit) -> Unit,
) {
    // Commits not yet loaded (null) render as an empty list.
    val commitList = commits.value ?: emptyList()
    // Keyed by sha so rows keep their identity across reloads. Compose requires these keys to be
    // unique.
    items(commitList, key = { it.sha }) { historyTabItemContent(it, onOpen) }
}

private fun KeyboardActionScope.shellTabRunCommand(
    scope: CoroutineScope, command: MutableState<String>,
    running: MutableState<Boolean>, runs: SnapshotStateList<ShellRun>,
    client: HappierClient, machineId: String, root: String,
) = shellTabExec(scope, command, running, runs, client, machineId, root)

private val shellTabOnCommandChange: (MutableState<String>, String) -> Unit = { command, s ->
    command.value = s
}

@Composable
private fun shellTabRunIcon(running: MutableState<Boolean>) {
    // While a command runs, a spinner replaces the send icon.
    if (running.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    else Icon(androidx.compose.material.icons.Icons.AutoMirrored.Outlined.Send, contentDescription = "Выполнить")
}

@Composable
private fun shellTabRunItem(r: ShellRun, extra: ExtraColors) {
    Column(Modifier.fillMaxWidth()) {
        Text(r.command, fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = extra.accent)
        Text(r.text, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
            color = if (r.exitCode == 0) extra.muted else MaterialTheme.colorScheme.error, maxLines = 200)
        if (r.timedOut) Text("(таймаут)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
    }
}

private fun LazyListScope.shellTabRuns(runs: SnapshotStateList<ShellRun>, extra: ExtraColors) {
    items(runs) { shellTabRunItem(it, extra) }
}

// Type switches over Viewer.File / Viewer.Diff, linked lazily and cached per cell.
private fun typeSwitchFirst(value: Any?, restart: Int): Int {
    // Cell 0 holds this switch's call site, cell 2 the second one's, and cell 1 the shared
    // bootstrap handle. Labels are File then Diff, so a match yields 0 or 1, no match yields 2,
    // and null yields -1.
    val linked = LinkageCache.cells.get(0) ?: try {
        LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "typeSwitch", switchSiteType(), Viewer.File::class.java, Viewer.Diff::class.java), null)
    } catch (error: LinkageError) {
        LinkageCache.keep(0, null, error)
    }
    try {
        // invokeExact needs the exact (Object, int)int type, hence the Any? and Int arguments and
        // the Int cast.
        return (linked!!.get() as CallSite).target.invokeExact(value, restart) as Int
    } catch (thrown: Throwable) {
        throw LinkageCache.pass<RuntimeException>(thrown)
    }
}

private fun switchSiteType(): MethodType = MethodType.methodType(Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType)

private fun bootstrapHandle(): MethodHandle {
    val linked = LinkageCache.cells.get(1) ?: try {
        LinkageCache.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
        LinkageCache.keep(1, null, LinkageCache.failure(error))
    } catch (error: LinkageError) {
        LinkageCache.keep(1, null, error)
    }
    return linked!!.get() as MethodHandle
}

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

private class LinkageCache private constructor(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
        // A cached LinkageError is rethrown on each access, so a cell never yields a value once
        // linking has failed.
        error?.let { throw it }
        return value
    }

    companion object {
        /**
         * Indexes 0 to 2 are the only cells used.
         */
        val cells = AtomicReferenceArray<LinkageCache?>(3)

        fun keep(cell: Int, value: Any?, error: LinkageError? = null): LinkageCache? {
            // compareAndSet lets only the first writer fill a cell, and every caller then reads
            // that stored entry. Concurrent linkers agree on one result, and a failed link is
            // cached and rethrown on every later call rather than retried.
            cells.compareAndSet(cell, null, LinkageCache(value, error))
            return cells.get(cell)
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T

        /**
         * Maps a reflective failure to its matching LinkageError, preferring one already present
         * as the cause. The original is kept as the cause.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError = (thrown.cause as? LinkageError) ?: when (thrown) {
            is NoSuchMethodException -> NoSuchMethodError(thrown.message)
            is NoSuchFieldException -> NoSuchFieldError(thrown.message)
            is IllegalAccessException -> IllegalAccessError(thrown.message)
            else -> IncompatibleClassChangeError(thrown.message)
        }.also { it.initCause(thrown.cause ?: thrown) }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any = try {
            // arguments[2] is the requested MethodType. The result must be a CallSite whose target
            // has exactly that type. Errors pass through, and anything else is wrapped in
            // BootstrapMethodError.
            bootstrap.invokeWithArguments(*arguments).also { if (it !is CallSite) throw ClassCastException(); if (it.target.type() != arguments[2]) throw WrongMethodTypeException() }
        } catch (error: Error) { throw error } catch (thrown: Throwable) { throw BootstrapMethodError(thrown) }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            // The bootstrap must take a Lookup first and at least two parameters. Its result is
            // cast to the class given in arguments[2].
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) { throw error } catch (thrown: Throwable) { throw BootstrapMethodError(thrown) }
    }
}

/**
 * Matches the typeSwitch bootstrap: Lookup, name, MethodType and label array, returning a
 * CallSite.
 */
private fun bootstrapType(): MethodType = MethodType.methodType(
    CallSite::class.java, arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java)
)
