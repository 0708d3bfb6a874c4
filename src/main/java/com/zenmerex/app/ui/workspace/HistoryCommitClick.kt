/*
 * Binds one commit to an open callback, so invoking it passes exactly that commit.
 */
package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.sync.HappierClient

internal class HistoryCommitClick(private val onOpen: (HappierClient.Commit) -> Unit, private val commit: HappierClient.Commit) : () -> Unit {
    override fun invoke() = onOpen(commit)
}
