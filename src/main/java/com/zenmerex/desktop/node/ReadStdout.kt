/*
 * Reads a process's entire standard output as UTF-8 text, returning only once the stream ends.
 */
package com.zenmerex.desktop.node

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.readStdout(process: Process): String =
    process.inputStream.bufferedReader().readText()
