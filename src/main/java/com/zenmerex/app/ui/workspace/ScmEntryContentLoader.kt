/*
 * Produces the text shown when a changed-file entry is expanded. An untracked file is read whole
 * from the machine and shown as all-added lines; any other kind is fetched as a diff of that path
 * under root.
 */
package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient

/** раскрывает файл дифа: tracked — `+/-`-дифф, untracked — его содержимое. */
internal class ScmEntryContentLoader(
    private val e: HappierClient.ScmEntry,
    private val client: HappierClient,
    private val machineId: String,
    private val root: String,
) {
    suspend operator fun invoke(): String =
        if (e.kind == "untracked") {
            // Each line gets a "+" prefix, so "a\nb" becomes "+a\n+b". A trailing newline leaves
            // an empty last line, giving a final lone "+".
            client.fsRead(machineId, RemotePath.join(root, e.path)).decodeToString()
                .lines().joinToString("\n") { "+$it" }
        } else {
            client.scmDiffFile(machineId, root, e.path)
        }
}
