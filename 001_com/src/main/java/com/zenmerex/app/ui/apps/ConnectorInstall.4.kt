package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Subject
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors.InstallOutcome
import com.zenmerex.app.core.connectors.MachineConnectors.InstallPlan
import com.zenmerex.app.core.connectors.MachineConnectors.Status
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.theme.LocalExtraColors

// ───────── итог ──────────────────────────────────────────────

@Composable
private fun Result(
    title: String,
    picked: List<Pair<MachineInfo, InstallPlan>>,
    chosen: Map<String, Set<String>>,
    outcomes: Map<String, Part<InstallOutcome>>,
    onClose: () -> Unit,
    onLog: (serverId: String, tool: String) -> Unit,
) {
    val extra = LocalExtraColors.current
    // Counts the tools requested for each machine, not the results that came back, so the headline
    // "N из M" compares successes with what was asked for. A machine missing from `chosen` adds 0.
    val totalWanted     = picked.sumOf { (m, _) -> chosen[m.id]?.size ?: 0 }
    // A machine with no outcome yet counts as unfinished, while a failed one counts as finished.
    // With an empty `picked` list this is true at once, and the screen shows the final state.
    val allFinished     = picked.all { (m, _) -> outcomes[m.id] != null && outcomes[m.id] !is Part.Loading }

    // Только успешные установки вместе с планом и статусом машины.
    val overallOk = picked.flatMap { (m, plan) ->
        val o = outcomes[m.id] as? Part.Ok<InstallOutcome> ?: return@flatMap emptyList()
        // The status belongs to the machine's whole outcome, so every successful result of one
        // machine carries the same status.
        o.value.results.filter { it.ok }.map { Triple(plan, it, o.value.status) }
    }

    Row(Modifier.fillMaxWidth()) {
        Spacer(Modifier.weight(1f))
        // Closing is offered only once every machine has an outcome that is not Loading.
        if (allFinished) {
            CircleButton(Icons.Outlined.Close, "Закрыть", onClose)
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // While installing the colour is primary. Once done, one success anywhere is enough for
        // the success colour, and the danger colour shows only when nothing succeeded.
        val color = when {
            !allFinished      -> MaterialTheme.colorScheme.primary
            overallOk.isNotEmpty() -> extra.success
            else              -> extra.danger
        }
        Box(
            Modifier.size(120.dp).clip(CircleShape).background(color.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            if (!allFinished) {
                CircularProgressIndicator(
                    Modifier.size(56.dp),
                    color = color, strokeWidth = 4.dp,
                )
            } else {
                Icon(
                    if (overallOk.isNotEmpty()) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = color,
                )
            }
        }
        AppText(
            if (!allFinished) "Устанавливаю…" else "Установлено: ${overallOk.size} из $totalWanted",
            modifier = Modifier.padding(top = 20.dp),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // Titles come from the plan and fall back to the raw shell id. `distinct` keeps a shell
        // that succeeded on several machines from being listed twice.
        val workingShells = overallOk
            .filter { it.third?.state == Status.State.Works }
            .map { (plan, res, _) -> plan.shells.firstOrNull { it.id == res.shell }?.title ?: res.shell }
            .distinct()
        // Order matters here: a working shell wins over the login hint, so the login hint shows
        // only when no successful result is already working.
        val followUp = when {
            !allFinished -> "Пишу настройки оболочек и запускаю сервер — " +
                            "в первый раз программа может скачиваться"
            workingShells.isNotEmpty() -> "$title уже работает в ${workingShells.joinToString(" и ")}"
            overallOk.any { it.third?.state == Status.State.Login } ->
                "Осталось войти — откройте сервер в «Установленных»"
            else -> null
        }
        followUp?.let {
            AppText(
                it,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
    }

    picked.forEach { (m, plan) ->
        GroupHeading(m.host, modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp))
        // The else branch covers both Loading and a machine with no outcome yet.
        when (val o = outcomes[m.id]) {
            is Part.Failed -> Notice(o.message, error = true)
            is Part.Ok -> CardSurface(Modifier.fillMaxWidth()) {
                val value = o.value
                value.results.forEachIndexed { i, r ->
                    if (i > 0) HorizontalDivider(color = extra.separator)
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (r.ok) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                            null,
                            tint = if (r.ok) extra.success else extra.danger,
                            modifier = Modifier.size(20.dp),
                        )
                        val shellTitle = plan.shells.firstOrNull { it.id == r.shell }?.title ?: r.shell
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            AppText(shellTitle, fontWeight = FontWeight.SemiBold)
                            val okPart = value.status
                            val sub = when {
                                // The summary comes from the machine status, so all successful
                                // rows of one machine show the same text.
                                r.ok && okPart != null -> summarize(okPart)
                                r.ok                   -> "Готово"
                                else                   -> r.error ?: "Не удалось"
                            }
                            AppText(sub, color = if (r.ok) extra.textSecondary else extra.danger,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                        if (r.ok) {
                            // The log id joins the tool and the host hint with a hyphen, for
                            // example tool "x" gives "x-" followed by the hint. The log button
                            // appears only on successful rows.
                            val serverId = "${r.tool}-${hostHint(m.host)}"
                            IconButton(onClick = { onLog(serverId, r.tool) }, modifier = Modifier.size(36.dp)) {
                                Icon(Icons.Outlined.Subject, "Лог", modifier = Modifier.size(18.dp),
                                    tint = extra.textSecondary)
                            }
                        }
                    }
                }
            }
            else -> {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    AppText(
                        "Ставлю на ${m.host}…",
                        modifier = Modifier.padding(start = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
