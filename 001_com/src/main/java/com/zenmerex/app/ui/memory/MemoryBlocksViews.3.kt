package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow

/** Assistants whose session runs on [machineId]. */
private fun assistantsOn(connectome: HappierClient, machineId: String): List<Assistants.Assistant> =
    Connectome.assistantsOf(connectome)
        .filter { it.session.machineId == machineId }

// ─────────────────────────────────────────────────────────────────────────────
// ① Читатели — one switch row per assistant
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun Readers(
    participants: List<Assistants.Assistant>,
    reads: Set<String>,
    enabled: Boolean,
    onToggle: (String, Boolean) -> Unit,
) {
    // Rows follow the order of participants, and a divider goes before every row except the first.
    participants.forEachIndexed { index, participant ->
        if (index > 0) RowDivider(true)
        // Assistants without an avatar key get no row.
        val member = Assistants.avatarKey(participant.session) ?: return@forEachIndexed
        // Reads is keyed by avatar key, not by assistant name, so two assistants sharing a key
        // show and toggle the same state.
        val read = member in reads
        // The toggle reports the avatar key with the new checked value.
        SwitchRow(
            title = participant.name,
            subtitle = if (read) "читает" else "не читает",
            checked = read,
            enabled = enabled,
            onCheckedChange = { on -> onToggle(member, on) },
        )
    }
}
