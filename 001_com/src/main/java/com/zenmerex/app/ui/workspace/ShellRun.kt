package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.sync.HappierClient

/** Результат одного выполнения команды в Shell-режиме. */
private data class ShellRun(
    val command: String,
    val result: HappierClient.ShellResult?,
    val error: String?,
)
