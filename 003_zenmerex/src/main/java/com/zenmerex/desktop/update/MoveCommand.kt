package com.zenmerex.desktop.update

import com.zenmerex.desktop.DesktopLog
import com.zenmerex.desktop.DesktopPaths
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The `--move-to` / `--move-back` / `--uninstall` flows. Runs before the UI; returns
 * an exit code when it handled the invocation (including a failed one), else null.
 */
object MoveCommand {

    fun run(args: Array<String>): Int? {
        // A missing value must not fall through to the normal UI launch.
        val dest = args.indexOf("--move-to").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: return usage() }
        // Uninstall is checked before the move flags, so it wins when both are given, though a
        // --move-to without a value still returns usage first.
        if (args.contains("--uninstall")) return uninstall(withData = args.contains("--with-data"))
        // Null tells the caller to go on to the normal UI launch.
        if (dest == null && !args.contains("--move-back")) return null

        // This mode shows no UI.
        System.setProperty("java.awt.headless", "true")
        DesktopLog.init(DesktopPaths.dataDir, "move.log")

        // The jpackage launcher sets this property; without it there is no installed executable to
        // move.
        val exe = System.getProperty("jpackage.app-path")?.let { File(it) }
        if (exe == null) {
            println("move: not an installed ZenmeRex")
            return 2
        }
        // Optional `--msi <file>` installer to use for the move.
        val msi = args.indexOf("--msi").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.let(::File) }
        // Last reported progress, so each step is printed once.
        var last = -1L
        val moved = runBlocking {
            // Here dest is null only when --move-back was given.
            InstallMove.move(dest, exe, msi) { at ->
                if (at != last) {
                    last = at
                    println("move: $at")
                }
            }
        }
        // Exit codes are 0 when moved, 1 when failed, and 2 for usage or a copy that is not
        // installed.
        return if (moved) 0 else 1
    }

    /**
     * `--uninstall`: removes the installed app, and its data too with `--with-data`.
     */
    private fun uninstall(withData: Boolean): Int {
        System.setProperty("java.awt.headless", "true")
        DesktopLog.init(DesktopPaths.dataDir, "move.log")
        val exe = System.getProperty("jpackage.app-path")?.let { File(it) }
        if (exe == null) {
            println("uninstall: not an installed ZenmeRex")
            return 2
        }
        val done = InstallMove.remove(
            withData,
            DesktopPaths.places,
            exe,
            { script, scriptArgs ->
                ProcessBuilder(
                    buildList {
                        add("powershell.exe")
                        add("-NoProfile")
                        add("-NonInteractive")
                        add("-ExecutionPolicy")
                        add("Bypass")
                        add("-File")
                        add(script.path)
                        addAll(scriptArgs)
                    },
                ).redirectErrorStream(true).redirectOutput(File("${script.path}.out")).start()
                println("uninstall: the script ${script.path}")
                true
            },
            {},
            { println("uninstall: $it") },
        )
        return if (done) 0 else 1
    }

    private fun usage(): Int {
        println("usage: ZenmeRex.exe --move-to <folder> [--msi < file>] | --move-back [--msi < file>]")
        return 2
    }
}
