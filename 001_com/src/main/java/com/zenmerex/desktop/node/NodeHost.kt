package com.zenmerex.desktop.node

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Ends the node.exe processes whose command line contains both the path of [root] and [marker],
 * except the one with pid [mine]. Does nothing unless [windows] is set.
 * Processes are looked up through PowerShell; if that fails, nothing is ended.
 * Each ended process is reported through [log], described as [what].
 */
fun endStrayNodeProcesses(root: File, windows: Boolean, mine: Long?, marker: String, what: String, log: (String) -> Unit) {
    if (!windows) return
    val pids =
        runCatching {
            val ps =
                ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "Get-CimInstance Win32_Process -Filter \"Name='node.exe'\" | " +
                        "Where-Object { \$_.CommandLine -like '*" + root.absolutePath.replace("'", "''") + "*' -and \$_.CommandLine -like '*" + marker.replace("'", "''") + "*' } | ForEach-Object { \$_.ProcessId }")
                    .redirectErrorStream(true).start()
            // The output is read to the end before waiting, so a full pipe cannot stall
            // PowerShell; the 30-second limit applies only after output closes.
            val out = ps.inputStream.bufferedReader().readText(); ps.waitFor(30, TimeUnit.SECONDS)
            // Error text merged into the output is dropped here, because only lines that parse as
            // numbers are kept.
            out.lines().mapNotNull { it.trim().toLongOrNull() }
        }.getOrElse { emptyList() }
    pids.forEach { pid ->
        if (mine != null && pid == mine) return@forEach
        // A process that exits after listing is skipped without a log line.
        ProcessHandle.of(pid).ifPresent { h -> h.destroyForcibly(); log("node: ended $what left behind (pid $pid)") }
    }
}
