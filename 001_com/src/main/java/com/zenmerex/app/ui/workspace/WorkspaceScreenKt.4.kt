package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText

// The history tab: it loads the commit log for a machine and root once, then shows an error,
// a loading state, an empty note, or the list.
// Members used here but declared elsewhere in this file:
//   private fun Loading()
//   private fun ErrorText(msg: String)
//   private fun buildCommitItems(list: List<HappierClient.Commit>, onOpen: (HappierClient.Commit) -> Unit, scope: LazyListScope)
@Composable
private fun HistoryTab(client: HappierClient, machineId: String, root: String, onOpen: (HappierClient.Commit) -> Unit) {
    var commits by remember { mutableStateOf<List<HappierClient.Commit>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the log loads once while this tab stays composed; a later change of
    // machineId or root does not reload it.
    LaunchedEffect(Unit) {
        runCatching { client.scmLog(machineId, root, 80) }
            .onSuccess { commits = it }
            .onFailure { error = ErrorText.of(it) }
    }
    when {
        // Error is checked first, so a failure replaces the loading state. Delegated state cannot
        // smart-cast, hence the fallback.
        error != null -> ErrorText(error ?: "")
        // Null means not loaded yet, unlike an empty list.
        commits == null -> Loading()
        commits.orEmpty().isEmpty() -> AppText("Коммитов нет", Modifier.padding(20.dp))
        else -> LazyColumn { buildCommitItems(commits!!, onOpen, this) }
    }
}
