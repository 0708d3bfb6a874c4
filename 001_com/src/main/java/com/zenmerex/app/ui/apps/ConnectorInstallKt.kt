package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Checkbox
import com.zenmerex.app.ui.raisedColor
import com.zenmerex.app.ui.sessions.AgentTile

// Draws one selectable install-shell tile with its checkbox,
// agent icon, title and status note.
@Composable
private fun ShellChoice(
    sh: MachineConnectors.InstallShell,
    on: Boolean,
    modifier: Modifier,
    onChange: (Boolean) -> Unit,
) {
    // Only the first matching case is shown. An installed shell never shows why or a taken name,
    // and an unavailable one shows no note.
    val note = when {
        sh.installed -> "уже стоит"
        !sh.available -> null
        !sh.fits -> sh.why
        sh.taken != null -> "имя «${sh.taken}» занято"
        else -> null
    }
    // An installed shell keeps full opacity but is only clickable when choosable, so it reads as
    // active yet can't be toggled. Other unchoosable shells are dimmed to half.
    Row(
        modifier.heightIn(min = 64.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(raisedColor())
            .alpha(if (sh.choosable || sh.installed) 1f else 0.5f)
            .clickable(
                enabled = sh.choosable,
                role = Role.Checkbox,
                onClick = { onChange(!on) },
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shown checked for an installed shell whatever `on` says. With onCheckedChange null the
        // checkbox takes no clicks of its own, so the row's clickable is the only toggle.
        Checkbox(
            checked = on || sh.installed,
            onCheckedChange = null,
            modifier = Modifier.size(24.dp),
            enabled = sh.choosable,
        )
        Spacer(Modifier.size(8.dp))
        AgentTile(AgentKind.of(sh.id), size = 26.dp)
        Column(Modifier.padding(start = 8.dp)) {
            AppText(text = sh.title, maxLines = 2, style = MaterialTheme.typography.titleMedium)
            // With no note the tile has just the title line.
            note?.let { n ->
                AppText(
                    text = n,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
