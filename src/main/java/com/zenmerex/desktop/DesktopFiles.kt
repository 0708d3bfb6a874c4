package com.zenmerex.desktop

import androidx.compose.runtime.staticCompositionLocalOf

import com.zenmerex.app.core.people.RunnableFiles
import com.zenmerex.app.platform.PlatformInfo

import java.awt.Desktop
import java.awt.Frame
import java.io.File

/** The frame the app window composes into; null = no anchor. */
val LocalAppWindow = staticCompositionLocalOf<Frame?> { null }

/**
 * If [exe] runs from a bundle laid out as `…/App/<exe>`, returns that bundle root;
 * null outside such bundles.
 */
internal fun installRootOf(exe: File?): File? {
    if (exe == null) return null
    val exeName = exe.name
    // Walks up from the exe's parent; the first ancestor whose App/ holds a same-named file wins,
    // so /opt/X/App/tool gives /opt/X.
    return generateSequence(exe.absoluteFile.parentFile) { it.parentFile }.firstOrNull { root ->
        File(File(root, "App"), exeName).isFile
    }
}

internal fun namedCopy(f: File, name: String): File {
    val dir = File(System.getProperty("java.io.tmpdir"), "ZenmeRex").apply { mkdirs() }
    // Characters Windows forbids in file names become underscores, so "a:b?.txt" gives "a_b_.txt".
    val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    val out = File(dir, safeName)
    // Overwriting lets a repeat open under the same name reuse the same temp path.
    f.copyTo(out, overwrite = true)
    markFromInternet(out)
    return out
}

/**
 * A destination in [dir] for a saved file: the name as-is if free, otherwise the
 * browser-style " (2)", " (3)" … suffix.
 */
internal fun uniqueFile(dir: File, name: String): File {
    dir.mkdirs()
    val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    val base = safeName.substringBeforeLast('.')
    // With no dot, base is the whole name and ext is empty; "archive.tar.gz" gives "archive.tar
    // (2).gz".
    val ext = if (safeName.contains('.')) "." + safeName.substringAfterLast('.') else ""
    var out = File(dir, safeName)
    var n = 2
    while (out.exists()) out = File(dir, "$base ($n)$ext").also { n++ }
    return out
}

/** The NTFS Mark-of-the-Web value that counts as "from the internet". */
internal const val ZONE_IDENTIFIER = "[ZoneTransfer]\r\nZoneId=3\r\n"

/**
 * Stamps a file the way the OS stamps a browser download, so it is judged
 * as if it had been downloaded.
 */
internal fun markFromInternet(f: File, windows: Boolean = PlatformInfo.isWindows): Boolean =
    windows && runCatching {
        // The ":Zone.Identifier" suffix names an NTFS alternate stream; where that can't be
        // written, the result is false.
        File("${f.path}:Zone.Identifier").writeText(ZONE_IDENTIFIER)
    }.isSuccess

/**
 * Opens [f] the normal way, unless [name] is runnable ([RunnableFiles]):
 * a binary is REVEALED, everything else is OPENED.
 */
internal fun openSafely(
  f: File,
  name: String,
  open: (File) -> Boolean,
  reveal: (File) -> Boolean,
): SafeOpen =
  when {
    // Runnable names are never passed to open; a failed reveal yields Failed rather than falling
    // back to opening.
    RunnableFiles.isRunnable(name) -> if (reveal(f)) SafeOpen.Shown else SafeOpen.Failed
    open(f) -> SafeOpen.Opened
    else -> SafeOpen.Failed
  }

/** Команда «Проводника», открывающая папку с выделенным файлом. */
internal fun explorerCommand(path: String): List<String> =
    listOf("explorer.exe", "/select,", "\"${path.replace('/', '\\')}\"")

/** Reveals [f] in the OS file manager. */
internal fun revealInFolder(f: File): Boolean = runCatching {
  if (PlatformInfo.isWindows) {
    ProcessBuilder(explorerCommand(f.absolutePath)).start()
  } else {
    // Elsewhere, open the containing folder.
    Desktop.getDesktop().open(f.parentFile)
  }
}.isSuccess

internal fun openExternally(f: File): Boolean = runCatching {
    // This return leaves openExternally itself with false, not just the runCatching block.
    if (!Desktop.isDesktopSupported()) return false
    Desktop.getDesktop().open(f)
}.isSuccess
