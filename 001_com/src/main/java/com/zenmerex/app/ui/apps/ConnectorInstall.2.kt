package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.theme.LocalExtraColors

@Composable
private fun Head(title: String, line: String?, onBack: (() -> Unit)? = null, onClose: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            CircleButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onBack)
            Spacer(Modifier.size(12.dp))
        }
        // The weight stretches the title so the close button sits at the end of the row.
        AppText(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (onClose != null) CircleButton(Icons.Outlined.Close, "Закрыть", onClose)
    }
    if (line != null) {
        AppText(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = 10.dp, bottom = 12.dp))
    }
}

// Шаг 1: выбор компов и shell-ов для установки.
// `chosen` = Map<machineId, Set<shellId>>.
@Composable
private fun Where(
    title: String,
    computers: List<MachineInfo>,
    plans: Map<String, Part<MachineConnectors.InstallPlan>>,
    chosen: Map<String, Set<String>>,
    onClose: () -> Unit,
) {
    Head("Установка $title", "Шаг 1 из 2 · куда установить", onClose = onClose)
    val colors = com.zenmerex.app.ui.theme.LocalExtraColors.current
    computers.forEach { m ->
        val plan = (plans[m.id] as? Part.Ok)?.value
        // Ids of the shells the user may pick. This is empty when the plan is missing, which also
        // makes the onlyMain test false.
        val can = plan?.shells?.filter { it.choosable }?.map { it.id }?.toSet().orEmpty()
        val mine = chosen[m.id].orEmpty()
        CardSurface(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            // Null both while the plan is loading and when it failed (any Part other than Ok), so
            // both cases show the machine as unavailable.
            val cardPlan = (plans[m.id] as? Part.Ok)?.value
            // Auto-pick на старте, если пользователь ничего не выбрал
            // и plan загружен: main, если он choosable, иначе первый choosable shell.
            LaunchedEffect(m.id, cardPlan) {
                // Seeds only when this machine has no selection yet, so a user's picks are never
                // overwritten. The effect is keyed on the machine and its plan, so it reruns once
                // the plan loads.
                if (chosen[m.id].isNullOrEmpty() && cardPlan != null) {
                    val main = cardPlan.shells.firstOrNull { it.over == "main" && it.choosable }
                    val firstChoosable = cardPlan.shells.firstOrNull { it.choosable }
                    // With no choosable shell nothing is seeded, and the card shows the "all zones
                    // taken" message instead.
                    val seed = (main ?: firstChoosable)?.id ?: return@LaunchedEffect
                    (chosen as MutableMap<String, Set<String>>)[m.id] = setOf(seed)
                }
            }
            when (cardPlan) {
                null -> AppText("${m.name} — недоступна", color = colors.statusWarn)
                else -> {
                    AppText(m.name, fontWeight = FontWeight.Bold)
                    // Только main_only — без галочек, просто info.
                    val onlyMain = can.size == 1 && cardPlan.shells.any { it.id == "main_only" && it.choosable }
                    if (onlyMain) {
                        AppText("Не использует Claude Code shell — установим без расширений",
                            color = colors.statusGood,
                            modifier = Modifier.padding(top = 4.dp))
                        // Auto-pin main_only как выбор
                        LaunchedEffect(m.id, cardPlan) {
                            // The selection is written by casting chosen, so the caller must pass
                            // a map that is mutable at runtime.
                            if (chosen[m.id].isNullOrEmpty()) {
                                (chosen as MutableMap<String, Set<String>>)[m.id] = setOf("main_only")
                            }
                        }
                    } else if (can.isEmpty()) {
                        AppText("Все зоны заняты — установка невозможна",
                            color = colors.statusBad,
                            modifier = Modifier.padding(top = 4.dp))
                    } else {
                        AppText("Куда ставить:", color = colors.statusGood,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 8.dp))
                        cardPlan.shells.forEach { sh ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // A shell that is already selected stays checked even when it is
                                // not choosable; it is only disabled.
                                androidx.compose.material3.Checkbox(
                                    checked = sh.id in mine,
                                    enabled = sh.choosable,
                                    onCheckedChange = { c ->
                                        val nxt = chosen[m.id].orEmpty().toMutableSet()
                                        if (c) nxt += sh.id else nxt -= sh.id
                                        (chosen as MutableMap<String, Set<String>>)[m.id] = nxt
                                    },
                                )
                                androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                                    AppText(sh.label,
                                        color = if (sh.choosable) MaterialTheme.colorScheme.onSurface
                                                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
                                    // The hook note is shown for every hook state except None.
                                    if (sh.hook != com.zenmerex.app.core.model.HookState.None) {
                                        AppText("+ Hook (остановка по Esc)",
                                            color = colors.statusGood,
                                            style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                        // «Только окно (read-only)» — информационная строка, без установки.
                        AppText("— только окно (read-only) — auto через attr.detectWindowOnly",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        }
    }
}
