/*
 * Reads a process's whole error stream as UTF-8 text, returning only once the stream ends.
 */
package com.zenmerex.desktop.node

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.readStderr(process: Process): String =
    process.errorStream.bufferedReader().readText()
