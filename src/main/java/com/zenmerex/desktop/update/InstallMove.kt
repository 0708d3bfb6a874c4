package com.zenmerex.desktop.update

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.core.update.UpdateErrors
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.Places
import com.zenmerex.desktop.node.RemoteAccess
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Moves the ZenmeRex installation and its data to another folder, and removes ZenmeRex.
 * The last steps are done by PowerShell scripts after ZenmeRex has closed.
 */
object InstallMove {

    /** A folder copied from [from] to [to], leaving out the folders in [skip]. */
    data class Part(val from: File, val to: File, val skip: Set<File> = emptySet())

    /** Where the move stands; kept as [JOURNAL] in the new data folder. */
    data class Journal(
        val from: Places,
        val to: Places,
        val fromRoot: File?,
        val toRoot: File?,
        val state: State,
        val at: Long,
        /** The old work folder had files: it gets a link to the new one once the move is done. */
        val linkWork: Boolean = false,
    ) {
        /**
         * "parts" is written for readers of the file. read() does not load it back, because it is
         * always derived from "from" and "to".
         */
        fun json(): String = JsonObject(
            mapOf(
                "v" to JsonPrimitive(1),
                "from" to placesJson(from), "to" to placesJson(to),
                "fromRoot" to JsonPrimitive(fromRoot?.path), "toRoot" to JsonPrimitive(toRoot?.path),
                "parts" to JsonArray(
                    parts(from, to).map { p ->
                        JsonObject(
                            mapOf(
                                "from" to JsonPrimitive(p.from.path),
                                "to" to JsonPrimitive(p.to.path),
                                "skip" to JsonArray(p.skip.map { JsonPrimitive(it.path) }),
                            ),
                        )
                    },
                ),
                "state" to JsonPrimitive(state.name.lowercase()),
                "at" to JsonPrimitive(at),
                "linkWork" to JsonPrimitive(linkWork),
            ),
        ).toString()

        companion object {
            // Any bad JSON, missing "from"/"to" key or unknown state name makes this return null
            // instead of throwing.
            fun read(file: File): Journal? = runCatching {
                // A leading byte-order mark is removed, so a file saved with one still parses.
                val o = HJson.parseToJsonElement(file.readText().removePrefix("\uFEFF")) as JsonObject
                fun str(k: String) = o[k]?.jsonPrimitive?.contentOrNull
                Journal(
                    placesOf(o["from"] as JsonObject),
                    placesOf(o["to"] as JsonObject),
                    str("fromRoot")?.let(::File),
                    str("toRoot")?.let(::File),
                    State.entries.first { it.name.equals(str("state"), true) },
                    str("at")?.toLongOrNull() ?: 0L,
                    str("linkWork") == "true",
                )
            }.getOrNull()

            private fun placesJson(p: Places): JsonObject =
                JsonObject(
                    mapOf(
                        "data" to JsonPrimitive(p.data.path), "cache" to JsonPrimitive(p.cache.path),
                        "node" to JsonPrimitive(p.node.path), "updates" to JsonPrimitive(p.updates.path),
                        "cliHome" to JsonPrimitive(p.cliHome.path), "workHome" to JsonPrimitive(p.workHome.path),
                    ),
                )

            private fun placesOf(o: JsonObject): Places {
                fun f(k: String) = File(o[k]!!.jsonPrimitive.content)
                return Places(f("data"), f("cache"), f("node"), f("updates"), f("cliHome"), f("workHome"))
            }
        }
    }

    /**
     * This file writes Copied, Started and Done. finishIfMoved acts only on Installed or Started.
     */
    enum class State { Copied, Installed, Started, Done, Failed }

    /** The folders to copy: Data with the places inside it left out, and every other place on its own. */
    fun parts(now: Places, target: Places): List<Part> {
        // A place equal to data is dropped, so Data is not copied twice.
        val outside = listOf(
            now.cache to target.cache,
            now.node to target.node,
            now.cliHome to target.cliHome,
            now.zenmeRexFolder to target.zenmeRexFolder,
        ).filter { it.first != now.data }
        // Places inside Data are skipped in its copy; they are copied as parts of their own.
        val inData = (outside.map { it.first } + now.updates).filter { it.isWithin(now.data) && it != now.data }
        return listOf(Part(now.data, target.data, inData.toSet())) + outside.map { Part(it.first, it.second) }
    }

    /** Why ZenmeRex cannot move to [root], or null when it can. */
    fun check(
        root: File?,
        now: Places,
        target: Places,
        programDir: File?,
        env: (String) -> String?,
        serviceOn: Boolean,
    ): String? {
        if (now == target) return "ZenmeRex уже здесь"
        if (serviceOn) return "Сначала выключите «Работать без входа в Windows» на странице «Этот компьютер», перенесите ZenmeRex и включите снова"
        // With the default places, a target is refused only when it is a real folder that already
        // holds files. A link there is replaced during the copy.
        if (root == null) return parts(now, target)
            .firstOrNull { it.to.exists() && !isLink(it.to) && !it.to.listFiles().isNullOrEmpty() }
            ?.let { "В ${it.to.path} уже что-то лежит — ZenmeRex не станет это перезаписывать" }
        if (!root.isAbsolute) return "Выберите папку целиком, с диском: например, D:\\ZenmeRex"
        val forbidden = listOfNotNull(
            env("ProgramFiles"), env("ProgramW6432"), env("ProgramFiles(x86)"), env("SystemRoot"),
        ).map(::File)
        if (forbidden.any { root.isWithin(it) }) return "ZenmeRex ставится для вашей учётной записи и не может писать в ${root.path}. Выберите свою папку, например D:\\ZenmeRex"
        val current = listOfNotNull(now.data, now.cache, now.node, now.cliHome, now.zenmeRexFolder, programDir)
        if (current.any { root.isWithin(it) }) return "Эта папка — часть ZenmeRex сейчас. Выберите другую"
        if (root.exists()) {
            if (!root.isDirectory) return "Папка ${root.path} не пустая. Выберите пустую или новую"
            // An existing empty folder is accepted.
            if (root.listFiles().isNullOrEmpty()) return null
            return "Папка ${root.path} не пустая. Выберите пустую или новую"
        }
        return null
    }

    /** Whether [f] is a symbolic link or another special entry such as a junction. */
    fun isLink(f: File): Boolean = runCatching {
        // NOFOLLOW_LINKS reads the entry itself, not its target. isOther covers Windows junctions,
        // and a missing or unreadable path counts as not a link.
        Files.readAttributes(f.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            .let { it.isSymbolicLink || it.isOther }
    }.getOrDefault(false)

    /** Bytes and files in the part, the skipped folders left out. */
    fun size(part: Part): Pair<Long, Int> {
        var bytes = 0L
        var files = 0
        walk(part) { _, attrs ->
            bytes += attrs.size()
            files++
        }
        return bytes to files
    }

    /** [root] = null: the default places. */
    fun placesFor(root: File?): Places = DesktopPaths.placesOf(root?.let { File(it, "Data") })

    const val STARTED_WAIT_S = 180
    private const val SPARE_BYTES = 1024L * 1024 * 1024 // kept free on top of the data
    const val JOURNAL = "move.json"

    /** What the move reports while it runs. */
    sealed interface Stage {
        data class Fetching(val done: Long, val total: Long) : Stage
        data class Copying(val done: Long, val total: Long) : Stage
        data object Switching : Stage
        data class Failed(val why: String) : Stage
    }

    /** Free space before writing: the data plus [SPARE_BYTES] must fit on the disk. */
    fun room(root: File, bytes: Long): String? {
        // The target may not exist yet, so the nearest existing parent is measured. For example,
        // D:\New\HomeAgent with only D:\ present measures D:\. With no existing parent the check
        // passes.
        val probe = generateSequence(root.absoluteFile) { it.parentFile }.firstOrNull(File::exists) ?: return null
        val free = probe.usableSpace
        // For example, 5_000_000_000 bytes of data need 5_000_000_000 + 1_073_741_824 =
        // 6_073_741_824 bytes, shown as "6,1 ГБ".
        val need = bytes + SPARE_BYTES
        if (free >= need) return null
        return "На диске ${probe.path.take(3)} свободно ${gb(free)}, а нужно ${gb(need)} — освободите место или выберите другой диск"
    }

    /**
     * Locale.ROOT always gives a '.', which is then swapped for the decimal comma whatever the
     * system locale.
     */
    private fun gb(b: Long): String = "%.1f ГБ".format(Locale.ROOT, b / 1_000_000_000.0).replace('.', ',')

    /** Copies all parts and checks bytes and file counts. On any error the copies are removed. */
    fun copy(parts: List<Part>, total: Long, progress: (Long, Long) -> Unit) {
        var done = 0L
        try {
            for (p in parts) {
                if (!p.from.exists()) continue
                // A link at the target is deleted first, so the copy does not write through it
                // into the folder it points at. A target that is its own source stays.
                if (p.from != p.to && isLink(p.to)) Files.delete(p.to.toPath())
                walk(p) { from, attrs ->
                    val to = p.to.toPath().resolve(p.from.toPath().relativize(from))
                    Files.createDirectories(to.parent)
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                    done += attrs.size()
                    progress(done, total)
                }
                // A second pass brings over the folders, empty ones too.
                Files.walkFileTree(p.from.toPath(), object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (dir.toFile() in p.skip) return FileVisitResult.SKIP_SUBTREE
                        Files.createDirectories(p.to.toPath().resolve(p.from.toPath().relativize(dir)))
                        return FileVisitResult.CONTINUE
                    }
                })

                val (size, count) = size(p)
                // The skipped folders are mapped into the copy so that both sides leave out the
                // same folders. For example, a skip of C:\A\Data\Cache becomes D:\HA\Data\Cache.
                val (copiedSize, copiedCount) = size(Part(p.to, p.to, p.skip.map { File(p.to, it.relativeTo(p.from).path) }.toSet()))
                if (copiedSize != size || copiedCount != count) {
                    throw IOException("${p.to.path}: скопировано $copiedCount файлов ($copiedSize байт) из $count ($size)")
                }
            }
        } catch (e: Exception) {
            // On any error the targets of all parts that differ from their sources are removed,
            // including those copied earlier, and the error is rethrown.
            parts.filter { it.from != it.to }.forEach { deleteTree(it.to) }
            throw e
        }
    }

    /** Calls [each] for every file of the part outside its skipped folders. */
    private fun walk(part: Part, each: (Path, BasicFileAttributes) -> Unit) {
        if (!part.from.exists()) return
        Files.walkFileTree(part.from.toPath(), object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir.toFile() in part.skip) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Only regular files are passed on. Links and other special entries are neither
                // counted nor copied.
                if (attrs.isRegularFile) each(file, attrs)
                return FileVisitResult.CONTINUE
            }
        })
    }

    /** Deletes [f] with everything in it; a link is removed without touching what it points at. */
    fun deleteTree(f: File) {
        // A dangling link gives exists() == false but is still a link, so it is removed too.
        if (!f.exists() && !isLink(f)) return
        if (isLink(f)) {
            Files.deleteIfExists(f.toPath())
            return
        }
        if (f.isDirectory) f.listFiles().orEmpty().forEach(::deleteTree)
        Files.deleteIfExists(f.toPath())
    }

    /** Writes the journal through a temporary file, so that it is never half written. */
    fun write(journal: Journal) {
        val data = journal.to.data.apply { mkdirs() }
        val file = File(data, JOURNAL)
        val tmp = File(file.path + ".tmp")
        tmp.writeText(journal.json())
        // ATOMIC_MOVE replaces the old journal in one step, so readers see either the old or the
        // new one.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Copies everything to the new place and launches the move script; on failure the new copy is removed. */
    suspend fun move(
        root: File?, // null is the default place
        now: Places,
        programDir: File?,
        exe: File,
        serviceOn: Boolean,
        env: (String) -> String?,
        installer: suspend ((Long, Long) -> Unit) -> File,
        stopNode: suspend () -> Unit,
        resumeNode: () -> Unit,
        launch: (file: File, args: List<String>) -> Boolean,
        /** Called at the very end, once the script is running. */
        exit: () -> Unit,
        say: (Stage) -> Unit,
    ): Boolean {
        val target = placesFor(root)
        check(root, now, target, programDir, env, serviceOn)?.let { say(Stage.Failed(it)); return false }
        val parts = parts(now, target)
        val sized = parts.map { it to size(it) }
        val total = sized.sumOf { it.second.first }
        // The program folder's size is counted into the space needed on the same disk.
        val program = programDir?.let { size(Part(it, it)).first } ?: 0L
        val data = root ?: target.data
        room(data, total + program)?.let { say(Stage.Failed(it)); return false }
        val files = sized.sumOf { it.second.second }
        AppLog.i("Move", "to ${root ?: "the profile"}: $files files, $total bytes, the program $program")

        // The installer is fetched before the node stops, so a failed download leaves everything
        // running.
        val msi = try {
            installer { done, fetched -> say(Stage.Fetching(done, fetched)) }
        } catch (e: Exception) {
            AppLog.w("Move", "no installer", e)
            say(Stage.Failed("Не удалось скачать ZenmeRex для переноса: ${e.message ?: "нет связи"}. Попробуйте ещё раз"))
            return false
        }

        stopNode() // the node stops before its files are copied
        try {
            copy(parts, total) { done, all -> say(Stage.Copying(done, all)) }
            // The journal is written only after every part is copied and its counts match.
            write(
                Journal(
                    now, target, DesktopPaths.installRoot, root, State.Copied, System.currentTimeMillis(),
                    now.zenmeRexFolder.isDirectory && now.zenmeRexFolder.listFiles().orEmpty().isNotEmpty(),
                ),
            )

            val updates = now.updates.also(File::mkdirs)
            val script = File(updates, "move-${System.currentTimeMillis()}.ps1")
            // With a BOM and CRLF line ends for PowerShell.
            script.writeText("\uFEFF${scriptText.replace("\n", "\r\n")}\r\n")
            // Without LOCALAPPDATA, user.home\AppData\Local is used.
            val local = env("LOCALAPPDATA") ?: File(System.getProperty("user.home"), "AppData\\Local").path
            val fallback = File(File(local), "ZenmeRex")
            launch(
                script,
                listOf(
                    "-AppPid", ProcessHandle.current().pid().toString(),
                    "-Msi", msi.path,
                    "-Journal", File(target.data, JOURNAL).path,
                    "-Root", (root ?: fallback).path.trimEnd('\\'),
                    "-OldRoot", (DesktopPaths.installRoot ?: fallback).path.trimEnd('\\'),
                    "-Exe", exe.path,
                    "-Log", File(now.updates, "move-${System.currentTimeMillis()}.log").path,
                ),
            ) || throw IOException("Не удалось запустить перенос программы")
        } catch (e: Exception) {
            AppLog.w("Move", "the move stopped", e)
            // Each delete is guarded, so one failure does not stop the rest or skip resumeNode.
            parts.filter { it.from != it.to }.forEach { runCatching { deleteTree(it.to) } }
            resumeNode()
            say(Stage.Failed("Перенос не удался: ${e.message ?: e::class.simpleName}. ZenmeRex остался на прежнем месте"))
            return false
        }
        // This is reached only once the script has launched. The script gets this process's id as
        // -AppPid.
        say(Stage.Switching)
        exit()
        return true
    }

    /** Finishes the move once ZenmeRex runs at its new place: frees the old place and links the old work folder. */
    fun finishIfMoved(data: File, makeLink: (File, File) -> Boolean = ::junction): Boolean {
        val f = File(data, JOURNAL)
        val j = Journal.read(f) ?: return false
        // Started is accepted as well, so a finish that was cut off runs again at the next start.
        if (j.state != State.Installed && j.state != State.Started) return false

        // Marked as started before the old places are freed.
        write(j.copy(state = State.Started, at = System.currentTimeMillis()))
        AppLog.i("Move", "moved from ${j.fromRoot ?: "the profile"} to ${j.toRoot ?: "the profile"}: freeing the old place")
        // These new places are kept even where they lie inside an old place that is being freed.
        val next = j.to.let { listOf(it.data, it.cache, it.node, it.cliHome, it.zenmeRexFolder) }
        // Parts whose source and target are the same are left alone. The old updates folder is
        // added because it is not a part of its own.
        val old = parts(j.from, j.to).filter { it.from != it.to }.map { it.from } + j.from.updates
        for (dir in old) {
            runCatching { removeExcept(dir, next) }.onFailure { e -> AppLog.w("Move", "could not free $dir", e) }
        }
        // The old root is removed only when it is now empty.
        j.fromRoot?.let { root ->
            if (root.isDirectory && root.listFiles().orEmpty().isEmpty()) runCatching { Files.delete(root.toPath()) }
        }

        // The link is made only when the folders differ and nothing is left at the old path.
        if (j.linkWork && j.from.zenmeRexFolder != j.to.zenmeRexFolder && !j.from.zenmeRexFolder.exists()) {
            j.from.zenmeRexFolder.parentFile?.mkdirs()
            if (makeLink(j.from.zenmeRexFolder, j.to.zenmeRexFolder)) {
                val allowed = RemoteAccess.allowedFolders(j.to.node)
                RemoteAccess.setAllowedFolders(j.to.node, allowed + j.from.zenmeRexFolder.path)
            } else AppLog.w("Move", "no link from ${j.from.zenmeRexFolder} to ${j.to.zenmeRexFolder}")
        }
        // Done makes later calls return false.
        write(j.copy(state = State.Done, at = System.currentTimeMillis()))
        return true
    }

    /** Deletes everything in [dir] that does not lie in one of the [keep] places. */
    private fun removeExcept(dir: File, keep: List<File>) {
        // Inside a kept place: nothing to remove.
        if (keep.any { dir.isWithin(it) }) return
        // No kept place inside: the whole tree goes.
        if (keep.none { it.isWithin(dir) }) return deleteTree(dir)
        // Only branches that hold a kept place are walked further. Everything else under dir is
        // deleted whole.
        dir.listFiles()?.forEach { removeExcept(it, keep) }
    }

    /** Makes a directory junction [link] pointing at [target]. */
    private fun junction(link: File, target: File): Boolean = runCatching {
        // mklink is built into cmd.exe and cannot run on its own. /d skips the AutoRun commands.
        val p = ProcessBuilder("cmd.exe", "/d", "/c", "mklink", "/J", link.path, target.path)
            .redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe.
        p.inputStream.readBytes()
        p.waitFor() == 0
    }.getOrDefault(false)

    /**
     * Downloads the Windows installer from the update channel into [dir] and checks
     * its size and SHA-256 against the published ones.
     */
    suspend fun channelInstaller(dir: File, progress: (Long, Long) -> Unit): File {
        val entry = UpdateChannel.fetch().appWindows ?: error("в канале обновлений нет ZenmeRex для Windows")
        // The channel's installer must not be older than this build.
        if (UpdateChannel.newer(PlatformInfo.versionName, entry.version)) {
            error("эта версия новее версии из канала обновлений — перенос будет доступен с ближайшим обновлением")
        }
        val msi = UpdateChannel.download(
            entry, dir,
            retrying = { e, _ -> AppLog.w("Move", "the installer's download broke off: ${UpdateErrors.detail(e)}") },
            progress = progress,
        )
        // This is Kotlin's standard check, not InstallMove.check: a wrong size or SHA-256 throws
        // IllegalStateException with this message, and the downloaded file is not returned.
        check(msi.length() == entry.size && UpdateChannel.sha256(msi) == entry.sha256) { "файл установщика не совпал с опубликованным" }
        return msi
    }

    /** All the text of the script to remove ZenmeRex. */
    val removalScript: String
        get() = InstallMove::class.java.getResource("/remove-installation.ps1")!!.readText()

    /**
     * Removes ZenmeRex through a separate script and closes it. With [withData] the data
     * goes too, and the link left at the old work folder after a move is named to the script.
     */
    fun remove(
        withData: Boolean,
        places: Places,
        exe: File,
        launch: (File, List<String>) -> Boolean,
        exit: () -> Unit,
        say: (Stage) -> Unit,
    ): Boolean {
        // The script and its log go in a new folder under the system temp directory, apart from
        // the program and data folders.
        val scriptDir = Files.createTempDirectory("zenmerex-remove-").toFile()
        val script = File(scriptDir, "remove.ps1")
        script.writeText("\uFEFF${removalScript.replace("\n", "\r\n")}\r\n")
        val args = mutableListOf(
            "-AppPid", ProcessHandle.current().pid().toString(),
            "-Exe", exe.path,
            "-Log", File(scriptDir, "remove.log").path,
            "-EraseData", if (withData) "1" else "0",
        )
        if (withData) {
            // The link is named to the script only when the journal says one was planned, it is
            // still a link, and it resolves to the current work folder. If the comparison fails,
            // it is not named.
            val alias = Journal.read(File(places.data, JOURNAL))
                ?.takeIf { it.linkWork }
                ?.from
                ?.zenmeRexFolder
            if (alias != null && isLink(alias) &&
                runCatching { Files.isSameFile(alias.toPath(), places.zenmeRexFolder.toPath()) }.getOrDefault(false)
            ) {
                args.addAll(listOf("-WorkAlias", alias.path, "-WorkFolder", places.zenmeRexFolder.path))
            }
        }
        if (!launch(script, args)) {
            say(Stage.Failed("Не удалось запустить удаление"))
            return false
        }
        AppLog.i("Move", "removing ZenmeRex${if (withData) " with its data" else ""}")
        say(Stage.Switching)
        exit()
        return true
    }

    /** The move script, with [STARTED_WAIT_S] filled in. */
    val scriptText: String
        get() = InstallMove::class.java.getResource("/install-move.ps1")!!.readText()
            .replace("@STARTED_WAIT_S@", "$STARTED_WAIT_S")
}

/**
 * True if this file is [dir] itself or lies inside it. Paths are made
 * absolute and normalized first; on Windows they compare case-insensitively.
 */
fun File.isWithin(dir: File): Boolean {
    val a = absoluteFile.normalize().path.trimEnd('\\', '/')
    val b = dir.absoluteFile.normalize().path.trimEnd('\\', '/')
    val (x, y) = if (File.separatorChar == '\\') a.lowercase() to b.lowercase() else a to b
    // The added separator keeps /app2 from counting as within /app.
    return x == y || x.startsWith(y + File.separator)
}
