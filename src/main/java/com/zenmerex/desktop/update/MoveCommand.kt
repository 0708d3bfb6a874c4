/*
 * Parses the command-line flags for moving the installed app to a folder, moving it back or
 * uninstalling it, and runs that action headless. run returns null when none of these flags is
 * present; otherwise it returns an exit code: 0 on success, 1 when InstallMove reports failure,
 * and 2 for bad usage or a run that is not from an installed launcher. Each action resolves the
 * running executable, then hands paths and callbacks to InstallMove, which reports stages through
 * say and starts helper scripts through runScript.
 */
package com.zenmerex.desktop.update

import com.zenmerex.desktop.DesktopLog
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.node.NodeServiceTask
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * `ZenmeRex.exe --move-to <folder>` / `--move-back [--msi <file>]` / `--uninstall [--with-data]`.
 */
object MoveCommand {

    fun run(args: Array<String>): Int? {
        // A --move-to with no folder after it returns usage code 2 before any other flag,
        // including --uninstall, is checked.
        val moveTo = args.indexOf("--move-to").takeIf { it >= 0 }?.let { idx ->
            args.getOrNull(idx + 1) ?: return usage()
        }
        if ("--uninstall" in args) return uninstall(withData = "--with-data" in args)
        if (moveTo == null && "--move-back" !in args) return null

        System.setProperty("java.awt.headless", "true")
        DesktopLog.init(DesktopPaths.dataDir, "move.log")
        // The jpackage launcher sets jpackage.app-path. Without it there is no installed
        // executable or program directory to move, so the command exits with 2.
        val running = System.getProperty("jpackage.app-path")?.let(::File) ?: run {
            println("move: not an installed ZenmeRex")
            return 2
        }
        val msi = args.indexOf("--msi").takeIf { it >= 0 }?.let { idx ->
            args.getOrNull(idx + 1)?.let(::File)
        }
        var lastPercent = -1L
        val moved = runBlocking {
            // An explicit --msi must name an existing file, or the installer step throws. Without
            // --msi, the channel installer for the updates folder is used.
            InstallMove.move(
                root = moveTo?.let(::File),
                now = DesktopPaths.places,
                programDir = running.parentFile,
                exe = running,
                serviceOn = NodeServiceTask.installed(),
                env = System::getenv,
                installer = { progress ->
                    msi?.takeIf { it.isFile }
                        ?: if (msi != null) error("нет файла $msi")
                        else InstallMove.channelInstaller(DesktopPaths.updatesDir, progress)
                },
                {},
                {},
                launch = { script, extra -> runScript(script, extra, "move") },
                exit = {},
                say = { stage ->
                    when (stage) {
                        is InstallMove.Stage.Copying -> {
                            // Progress is counted in tenths, and the divisor is kept at least 1.
                            // For example, done 37 of total 100 gives 3, printed as 30%, and a
                            // line is printed only when the tenth changes.
                            val percent = stage.done * 10 / stage.total.coerceAtLeast(1)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                println("move: copied ${percent * 10}%")
                            }
                        }
                        is InstallMove.Stage.Fetching -> {}
                        else -> println("move: $stage")
                    }
                },
            )
        }
        return if (moved) 0 else 1
    }

    private fun uninstall(withData: Boolean): Int {
        System.setProperty("java.awt.headless", "true")
        DesktopLog.init(DesktopPaths.dataDir, "move.log")
        val running = System.getProperty("jpackage.app-path")?.let(::File) ?: run {
            println("uninstall: not an installed ZenmeRex")
            return 2
        }
        val removed = InstallMove.remove(
            withData = withData,
            places = DesktopPaths.places,
            exe = running,
            launch = { script, extra -> runScript(script, extra, "uninstall") },
            exit = {},
            say = { stage -> println("uninstall: $stage") },
        )
        return if (removed) 0 else 1
    }

    /** Starts the helper script detached, its output going to a `.out` file beside it. */
    private fun runScript(script: File, extraArgs: List<String>, tag: String): Boolean {
        val command = listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File", script.path)
        // The script process is started but not awaited, with stderr merged into the .out file.
        // The method reports success as soon as start returns.
        ProcessBuilder(command + extraArgs)
            .redirectErrorStream(true)
            .redirectOutput(File(script.path + ".out"))
            .start()
        println("$tag: the script ${script.path}")
        return true
    }

    private fun usage(): Int {
        println("usage: ZenmeRex.exe --move-to <folder> [--msi < file>] | --move-back [--msi < file>]")
        return 2
    }
}
