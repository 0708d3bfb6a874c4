/*
 * Starts the Node server script from `stubs/server` for a test class and learns its URL. It
 * searches upward from the working directory for the folder that holds the script, asks the script
 * for port 0, and passes each invite as a `--invite` pair. It then reads the first stdout line,
 * expected to be "listening <port>". `close` ends the process.
 */
package com.zenmerex.app.core.sync

import java.io.File
import java.util.concurrent.TimeUnit

/** Runs `node stubs/server/server.js` on a free port of 127.0.0.1 for one test class. */
class StandInServer(vararg invites: String) : AutoCloseable {
    private val process: Process
    val url: String

    init {
        // `first` throws NoSuchElementException if no ancestor directory holds the script.
        val root = generateSequence(File("").absoluteFile) { it.parentFile }
            .first { File(it, "stubs/server/server.js").isFile }
        val command = listOf("node", "stubs/server/server.js", "0") + invites.flatMap { listOf("--invite", it) }
        val builder = ProcessBuilder(command).directory(root).redirectError(ProcessBuilder.Redirect.INHERIT)
        // The server's table referee runs the program's own rules on this JVM's classpath.
        builder.environment()["TABLE_JUDGE_CLASSPATH"] = System.getProperty("java.class.path")
        process = builder.start()
        // This blocks until the server prints its first line; if stdout ends first, readLine
        // returns null and construction fails.
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stand-in server did not start")
        url = "http://127.0.0.1:" + line.removePrefix("listening ").trim()
    }

    override fun close() {
        process.destroy()
        // The process gets five seconds to exit after the polite signal before it is killed.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
