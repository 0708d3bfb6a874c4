/*
 * Turns a repair callback into an argument-free suspend function that always repairs the one
 * startup issue it was given.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.StartupIssue

private class RepairInvoker(
    private val onRepair: suspend (StartupIssue) -> Unit,
    private val startup: StartupIssue,
) : suspend () -> Unit {
    override suspend fun invoke() = onRepair(startup)
}
