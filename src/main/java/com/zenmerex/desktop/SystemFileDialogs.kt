/*
 * Shows open, save and folder-picking dialogs, choosing the implementation by platform. On
 * Windows, Win drives the shell's file dialogs through raw COM vtable calls on one dedicated
 * thread, and every COM object it obtains is released in a finally block. If anything there
 * throws, the exception is logged and the public method carries on to AWT's FileDialog, or for
 * folders to the macOS, Zenity and Swing path. specs turns the Filter list into the name and
 * pattern pairs that Win hands to the native dialog.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.swing.JFileChooser

/**
 * System file dialogs: the native dialog on Windows, AWT's on macOS and Zenity's elsewhere,
 * with AWT's dialog and Swing's [JFileChooser] as fallbacks.
 */
object SystemFileDialogs {

    /**
     * Extensions are written without the dot, for example "pdf"; a filter with no extensions is
     * dropped by specs.
     */
    data class Filter(val name: String, val extensions: List<String>)

    /**
     * ALL has no extensions, so specs never emits it as a kind and reuses only its name for the
     * trailing "*.*" entry.
     */
    val ALL = Filter("Все файлы", emptyList())

    private const val TAG = "FileDialog"

    fun open(
        parent: Window?,
        title: String,
        filters: List<Filter> = emptyList(),
        multiple: Boolean = false
    ): List<File> {
        if (PlatformInfo.isWindows) {
            // The return inside runCatching leaves open with the Windows result, so control
            // reaches onFailure and the AWT code only when Win.open threw.
            runCatching { return Win.open(parent, title, filters, multiple) }
                .onFailure { AppLog.w(TAG, "the Windows dialog failed, AWT's instead: ${it.message}") }
        }
        // A parent that is a Window but not a Frame becomes null, so the dialog then has no owner.
        val dialog = FileDialog(parent as? Frame, title, FileDialog.LOAD)
        dialog.isMultipleMode = multiple
        // All filters are pooled into one lowercase set, because AWT's dialog has no list of
        // types: PDF [pdf] and Text [TXT] give {pdf, txt}.
        val exts = filters.flatMap { it.extensions }.map { it.lowercase() }.toSet()
        if (exts.isNotEmpty()) {
            // "Report.PDF" yields "pdf" and matches, while a name without a dot yields "".
            dialog.filenameFilter = FilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in exts }
        }
        // FileDialog is modal, so this blocks until the user closes it; files is empty or null
        // after a cancel.
        dialog.isVisible = true
        return dialog.files?.toList() ?: emptyList()
    }

    fun save(parent: Window?, title: String, name: String): File? {
        if (PlatformInfo.isWindows) {
            runCatching { return Win.save(parent, title, name) }
                .onFailure { AppLog.w(TAG, "the Windows dialog failed, AWT's instead: ${it.message}") }
        }
        val dialog = FileDialog(parent as? Frame, title, FileDialog.SAVE)
        dialog.file = name
        dialog.isVisible = true
        // A cancelled save dialog leaves file null.
        val file = dialog.file ?: return null
        val dir = dialog.directory ?: return null
        return File(dir, file)
    }

    fun folder(parent: Window?, title: String): File? {
        if (PlatformInfo.isWindows) {
            runCatching { return Win.folder(parent, title) }
                .onFailure { AppLog.w(TAG, "the Windows dialog failed, Swing's instead: ${it.message}") }
        }
        if (System.getProperty("os.name").orEmpty().startsWith("Mac")) {
            // On macOS the AWT file dialog picks folders while this property is set.
            System.setProperty("apple.awt.fileDialogForDirectories", "true")
            return try {
                val dialog = FileDialog(parent as? Frame, title, FileDialog.LOAD)
                dialog.isVisible = true
                val file = dialog.file ?: return null
                val dir = dialog.directory ?: return null
                File(dir, file)
            } finally {
                // The property is reset in finally, even if the dialog throws, so later AWT
                // dialogs pick files again.
                System.setProperty("apple.awt.fileDialogForDirectories", "false")
            }
        }
        // Elsewhere Zenity's GTK dialog, which is preferred to Swing's.
        zenityFolder(title)?.let { return it.getOrNull() }
        val chooser = JFileChooser()
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.dialogTitle = title
        return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }

    // null means that Zenity could not be run, the folder is chosen through Swing; a null file
    // from the dialog itself covers both the cancellation and a failed exit.
    private fun zenityFolder(title: String): Result<File?>? = runCatching {
        val process = ProcessBuilder("zenity", "--file-selection", "--directory", "--title=$title")
            .redirectErrorStream(false).start()
        // stdout is read to its end, which happens when zenity exits, and only then is the exit
        // code read; stderr is kept separate so it cannot mix into the path.
        val out = process.inputStream.bufferedReader().readText().trim()
        // A non-zero exit, such as a cancel, or empty output gives null.
        if (process.waitFor() == 0 && out.isNotEmpty()) File(out) else null
    }.takeIf { it.isSuccess }

    // "Name (*.txt; *.pdf)" to "*.txt;*.pdf" for every non-empty filter, and ALL with "*.*" at the end.
    internal fun specs(filters: List<Filter>): List<Pair<String, String>> {
        // Filter("Images", [PNG, jpg]) becomes ("Images (*.png; *.jpg)", "*.png;*.jpg").
        val kinds = filters.filter { it.extensions.isNotEmpty() }.map { filter ->
            val patterns = filter.extensions.map { "*.${it.lowercase()}" }
            "${filter.name} (${patterns.joinToString("; ")})" to patterns.joinToString(";")
        }
        // With no non-empty filter the list is empty, and types then sets no type list at all.
        return if (kinds.isEmpty()) emptyList() else kinds + (ALL.name to "*.*")
    }

    // IFileOpenDialog and IFileSaveDialog through the raw COM vtables. All calls run on one
    // daemon thread, initialised as a single-threaded apartment.
    private object Win {

        /**
         * One thread keeps the COM apartment initialised once and reused; as a daemon it does not
         * keep the JVM alive.
         */
        private val thread = Executors.newSingleThreadExecutor { r ->
            Thread(r, "file-dialogs").apply { isDaemon = true }
        }

        /**
         * get() blocks the caller and rethrows the block's failure wrapped in ExecutionException,
         * which the public method's runCatching catches; the CoInitializeEx result is ignored, so
         * calls after the first on the same thread do no harm.
         */
        private fun <T> onThread(block: () -> T): T = thread.submit(Callable {
            // COINIT_APARTMENTTHREADED = 2.
            Ole32.INSTANCE.CoInitializeEx(null, 2)
            block()
        }).get()

        private val CLSID_OPEN = Guid.GUID("{DC1C5A9C-E88A-4dde-A5A1-60F82A20AEF7}")
        private val IID_OPEN = Guid.GUID("{d57c7288-d4ad-4768-be02-9d969532d960}")
        private val CLSID_SAVE = Guid.GUID("{C0B4E2F3-BA21-4773-8DBA-335EC946EB8B}")
        private val IID_SAVE = Guid.GUID("{84bccd23-5fde-4cdb-aea4-af64b83d78ab}")

        /**
         * These flags are ORed into the dialog's current options by options.
         */
        private const val FOS_OVERWRITEPROMPT = 0x00000002
        private const val FOS_PICKFOLDERS = 0x00000020
        private const val FOS_FORCEFILESYSTEM = 0x00000040
        private const val FOS_ALLOWMULTISELECT = 0x00000200
        private const val FOS_PATHMUSTEXIST = 0x00000800
        private const val FOS_FILEMUSTEXIST = 0x00001000

        /**
         * toInt keeps the bit pattern of these unsigned codes as negative Ints, so they compare
         * directly with invokeInt results.
         */
        private const val SIGDN_FILESYSPATH = 0x80058000.toInt()
        private const val CANCELLED = 0x800704C7.toInt()

        fun open(parent: Window?, title: String, filters: List<Filter>, multiple: Boolean): List<File> = onThread {
            dialog(CLSID_OPEN, IID_OPEN) { d ->
                options(d) { it or FOS_FORCEFILESYSTEM or FOS_FILEMUSTEXIST or FOS_PATHMUSTEXIST or if (multiple) FOS_ALLOWMULTISELECT else 0 }
                ok(d.call(17, WString(title)), "SetTitle")
                types(d, filters)
                // On a cancel the list is empty, and dialog still releases d.
                if (!show(d, parent)) return@dialog emptyList()
                val arr = PointerByReference()
                // The result array is released in finally after every item's path has been read,
                // and each item is released inside path.
                ok(d.call(27, arr), "GetResults")
                val items = Com(arr.value)
                try {
                    val count = IntByReference()
                    ok(items.call(7, count), "GetCount")
                    (0 until count.value).map { i ->
                        val item = PointerByReference()
                        ok(items.call(8, i, item), "GetItemAt")
                        path(Com(item.value))
                    }
                } finally { items.release() }
            }
        }

        fun save(parent: Window?, title: String, name: String): File? = onThread {
            dialog(CLSID_SAVE, IID_SAVE) { d ->
                options(d) { it or FOS_FORCEFILESYSTEM or FOS_OVERWRITEPROMPT or FOS_PATHMUSTEXIST }
                ok(d.call(17, WString(title)), "SetTitle")
                ok(d.call(15, WString(name)), "SetFileName")
                // "report.pdf" gives "pdf", which becomes the default extension and the type list
                // "PDF (*.pdf)" plus "*.*"; "archive.tar.gz" gives "gz", and a name with no dot or
                // an extension over 8 characters sets neither.
                name.substringAfterLast('.', "")
                    .takeIf { it.isNotEmpty() && it.length <= 8 }
                    ?.let { ext ->
                        ok(d.call(22, WString(ext)), "SetDefaultExtension")
                        types(d, listOf(Filter(ext.uppercase(), listOf(ext))))
                    }
                if (!show(d, parent)) return@dialog null
                result(d)
            }
        }

        fun folder(parent: Window?, title: String): File? = onThread {
            dialog(CLSID_OPEN, IID_OPEN) { d ->
                options(d) { it or FOS_FORCEFILESYSTEM or FOS_PICKFOLDERS or FOS_PATHMUSTEXIST }
                ok(d.call(17, WString(title)), "SetTitle")
                if (!show(d, parent)) return@dialog null
                result(d)
            }
        }

        /**
         * Creates the COM object in process, runs block and releases the object in finally,
         * including after return@dialog or an exception.
         */
        private fun <T> dialog(clsid: Guid.GUID, iid: Guid.GUID, block: (Com) -> T): T {
            val out = PointerByReference()
            // CLSCTX_INPROC_SERVER = 1.
            val hr = Ole32.INSTANCE.CoCreateInstance(clsid, null, 1, iid, out)
            if (hr.toInt() != 0) throw IllegalStateException("CoCreateInstance 0x" + Integer.toHexString(hr.toInt()))
            val d = Com(out.value)
            try { return block(d) } finally { d.release() }
        }

        private fun types(d: Com, filters: List<Filter>) {
            val specs = specs(filters)
            if (specs.isEmpty()) return
            // a contiguous array of {pszName LPCWSTR, pszSpec LPCWSTR}.
            val arr = FilterSpec().toArray(specs.size) as Array<FilterSpec>
            specs.forEachIndexed { i, (name, pattern) ->
                arr[i].pszName = WString(name)
                arr[i].pszSpec = WString(pattern)
                arr[i].write()
            }
            ok(d.call(4, specs.size, arr[0].pointer), "SetFileTypes")
            // Selects the first type, since the index counts from 1.
            ok(d.call(5, 1), "SetFileTypeIndex")
        }

        private fun result(d: Com): File {
            val item = PointerByReference()
            ok(d.call(20, item), "GetResult")
            return path(Com(item.value))
        }

        private fun path(item: Com): File {
            try {
                val name = PointerByReference()
                // GetDisplayName allocates the string, which must be freed with CoTaskMemFree
                // after it is copied into a Java String.
                ok(item.call(5, SIGDN_FILESYSPATH, name), "GetDisplayName")
                try {
                    return File(name.value.getWideString(0))
                } finally {
                    Ole32.INSTANCE.CoTaskMemFree(name.value)
                }
            } finally {
                item.release()
            }
        }

        /**
         * Reads the current options and changes them, so the dialog's default flags are kept.
         */
        private fun options(d: Com, change: (Int) -> Int) {
            val current = IntByReference()
            ok(d.call(10, current), "GetOptions")
            ok(d.call(9, change(current.value)), "SetOptions")
        }

        private fun show(d: Com, parent: Window?): Boolean {
            // With no parent, or if the native handle cannot be found, hwnd is null and the dialog
            // is shown unowned.
            val hwnd: Pointer? = parent?.let { runCatching { Native.getWindowPointer(it) }.getOrNull() }
            val hr = d.call(3, hwnd)
            // A cancel returns false instead of throwing, so it does not trigger the AWT fallback.
            if (hr == CANCELLED) return false
            ok(hr, "Show")
            return true
        }

        /**
         * Any non-zero code throws with its hex value, which sends the public method to its
         * fallback.
         */
        private fun ok(code: Int, what: String) {
            if (code != 0) throw IllegalStateException("$what 0x" + Integer.toHexString(code))
        }
    }

    /** A COM object: the pointer to its vtable is the object's first field. */
    private class Com(val ptr: Pointer) {

        // Calls the method in the given vtable slot, the object itself as the first argument.
        fun call(index: Int, vararg args: Any?): Int {
            // The object's first pointer-sized field is its vtable, and slot n sits at n times the
            // pointer size.
            val vtbl = ptr.getPointer(0)
            // ALT_CONVENTION selects stdcall, which is used by 32-bit COM and has no effect on
            // 64-bit.
            val fn = Function.getFunction(vtbl.getPointer(index.toLong() * Native.POINTER_SIZE), Function.ALT_CONVENTION)
            // The object pointer is prepended as the implicit this argument.
            return fn.invokeInt(arrayOf(ptr, *args))
        }

        /**
         * Slot 2 of every IUnknown-derived vtable is Release.
         */
        fun release() { call(2) }
    }

    /** COMDLG_FILTERSPEC: the display name and the pattern. */
    @Structure.FieldOrder("pszName", "pszSpec")
    class FilterSpec : Structure() {
        @JvmField var pszName: WString? = null
        @JvmField var pszSpec: WString? = null
    }
}
