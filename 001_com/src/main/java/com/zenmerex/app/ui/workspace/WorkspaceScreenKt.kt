package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.theme.LocalExtraColors

// Lists the uncommitted changes of a machine's repository.
@Composable
private fun ChangesTab(
    client: HappierClient,
    machineId: String,
    root: String,
    onOpen: (HappierClient.ScmEntry) -> Unit,
) {
    var status by remember { mutableStateOf<HappierClient.ScmStatus?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    val extra = LocalExtraColors.current
    // Runs on first composition and again whenever reload changes. It is keyed only on reload.
    LaunchedEffect(reload) {
        // A stale error is cleared before refetching. On failure, status keeps its previous value.
        error = null
        runCatching { client.scmStatus(machineId, root) }
            .onSuccess { status = it }
            .onFailure { error = ErrorText.of(it) }
    }
    // A local copy lets the compiler smart-cast the delegated state in the branches below.
    val s = status
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.CallSplit,
                null,
                Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(8.dp))
            // A repository header reads like "main → origin/main ↑2 ↓1". Ahead and behind appear
            // only when above zero, and "detached" is shown when there is no branch.
            AppText(
                when {
                    s == null -> "Загрузка…"
                    !s.isRepo -> "Папка не под Git"
                    else -> (s.branch ?: "detached") +
                            (s.upstream?.let { " → $it" } ?: "") +
                            (if (s.ahead > 0) " ↑${s.ahead}" else "") +
                            (if (s.behind > 0) " ↓${s.behind}" else "")
                },
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge
            )
            // Totals add up all entries. For example, +3/−1 and +5/−0 give "+8" and "−1".
            if (s != null && s.isRepo) {
                AppText(
                    "+${s.entries.sumOf { it.added }}",
                    color = extra.success,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.width(6.dp))
                AppText(
                    "−${s.entries.sumOf { it.removed }}",
                    color = extra.danger,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Clearing status first puts the header and body back into their loading state.
            // Bumping reload then restarts the effect, cancelling any fetch still running.
            IconButton({ status = null; reload++ }) {
                Icon(
                    Icons.Outlined.Refresh,
                    "Обновить"
                )
            }
        }
        HorizontalDivider()
        when {
            // An error wins over any status still held. The elvis is needed because delegated
            // state cannot be smart-cast.
            error != null -> ErrorText(error ?: "")
            s == null -> Loading()
            // The empty message applies only to repositories. A status with isRepo false goes to
            // the list branch.
            s.isRepo && s.entries.isEmpty() -> AppText(
                "Нет незакоммиченных изменений",
                Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else -> LazyColumn {
                // Tapping anywhere on a row hands that entry to onOpen.
                items(s.entries) { e ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpen(e) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ScmStatusBadge(e.status)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            AppText(
                                e.path,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            AppText(
                                "${if (e.staged) "staged" else "unstaged"} · +${e.added} −${e.removed}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Icon(
                            Icons.Default.ChevronRight,
                            null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
