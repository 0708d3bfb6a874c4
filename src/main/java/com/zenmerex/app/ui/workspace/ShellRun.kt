package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.atomic.AtomicLong

/** Результат одного выполнения команды в Shell-режиме. */
internal data class ShellRun(
    val command: String,
    val success: Boolean,
    val exitCode: Int?,
    val stdout: String,
    val stderr: String,
) {
    /** Tells two runs of one command apart, as the key of their card. */
    val id: Long = ids.incrementAndGet()

    private companion object {
        val ids = AtomicLong()
    }
}
