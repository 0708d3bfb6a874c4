/*
 * Starts a machine process under node for one account and folder, reads its id from the first
 * output line, and stops the process on close.
 */
package com.zenmerex.app.core.sync

import java.io.File
import java.util.concurrent.TimeUnit

/** Runs `node stubs/machine/machine.js` for one account on [folder] until closed. */
class StandInMachine(serverUrl: String, recoveryKey: String, val folder: File) : AutoCloseable {
    private val process: Process
    val id: String

    init {
        // Walks up from the working folder to the first folder that holds the script; first()
        // throws if none does.
        val root = generateSequence(File("").absoluteFile) { it.parentFile }
            .first { File(it, "stubs/machine/machine.js").isFile }
        val command = listOf("node", "stubs/machine/machine.js", "--server", serverUrl, "--key", recoveryKey, "--folder", folder.path, "--name", "test-pc")
        process = ProcessBuilder(command).directory(root).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stand-in machine did not start")
        // The first output line has the form machine <id> ready.
        id = line.removePrefix("machine ").removeSuffix(" ready").trim()
    }

    override fun close() {
        process.destroy()
        // Falls back to a forced kill if the process has not exited after 5 seconds.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
