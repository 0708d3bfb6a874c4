package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.sync.HappierClient

/**
 * Diff for a single committed change.
 *
 * Returns the diff text for [commit] in the repo [root] on [machineId].
 */
suspend fun fetchCommitDiff(
    client: HappierClient,
    machineId: String,
    root: String,
    commit: HappierClient.Commit,
): String = client.scmDiffCommit(machineId, root, commit.sha)
