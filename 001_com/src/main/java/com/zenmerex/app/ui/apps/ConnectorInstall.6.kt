package com.zenmerex.app.ui.apps

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Checkbox
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.theme.ExtraColors

/**
 * One computer's header with its online state and a tick for the whole computer, followed by the
 * shells it offers. `mine` holds the shell ids chosen for this computer, and `can` holds the ids
 * the header tick selects.
 */
@Composable
private fun MachineRow(
    plans:   Map<String, Part<MachineConnectors.InstallPlan>>,
    m:       MachineInfo,
    mine:    Set<String>,
    chosen:  MutableMap<String, Set<String>>,
    can:     Set<String>,
    colors:  ExtraColors,
) {
    val plan = plans[m.id]
    Column(Modifier.padding(16.dp)) {
        // The header tick shows as checked when any shell is chosen. Turning it on selects every
        // id in `can`. Turning it off stores an empty set for this computer rather than removing
        // its entry.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(
                Icons.Outlined.Computer,
                if (m.active) Hue.Blue else Hue.Grey,
                size = 44.dp,
            )
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                AppText(m.host, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).clip(CircleShape)
                        .background(if (m.active) colors.success
                                    else MaterialTheme.colorScheme.outline))
                    AppText(
                        if (m.active) "В сети" else "Не в сети",
                        modifier = Modifier.padding(start = 6.dp),
                        color = if (m.active) colors.success
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Only an online computer with something to install can be ticked.
            Checkbox(
                checked  = mine.isNotEmpty(),
                enabled  = m.active && can.isNotEmpty(),
                onChange = remember(chosen, m, can) {
                    { on -> chosen[m.id] = if (on) can else emptySet() }
                },
            )
        }

        // A missing plan shows the hint only for an offline computer. An online computer without a
        // plan shows nothing below the header.
        when (plan) {
            null -> if (!m.active) {
                AppText(
                    "Поставить сюда можно, когда компьютер будет в сети",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Part.Loading -> Row(Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                AppText("Смотрю оболочки на ${m.host}…",
                    modifier = Modifier.padding(start = 10.dp),
                    style = MaterialTheme.typography.bodyMedium)
            }
            is Part.Failed -> Notice(
                plan.message, error = true,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
            is Part.Ok -> Column(
                Modifier.padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Shells are laid out two per row.
                for (pair in plan.value.shells.chunked(2)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (sh in pair) {
                            val on = sh.id in mine
                            // Ticking a card adds its id to whatever `chosen` holds for this
                            // computer. Unticking removes it from `mine`. The callback is keyed on
                            // `mine` so it is rebuilt whenever the selection changes.
                            ShellChoice(
                                sh    = sh,
                                on    = on,
                                modifier = Modifier.weight(1f),
                                onChange = remember(chosen, m, mine, sh) {
                                    { v -> chosen[m.id] = if (v) (chosen[m.id].orEmpty() + sh.id) else (mine - sh.id) }
                                },
                            )
                        }
                        // When a row holds only one shell, the spacer takes the empty half so the
                        // card keeps half width. For example, 5 shells chunk into 2, 2 and 1, and
                        // only the last row gets a spacer.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * One shell a computer offers; tapping the card toggles it.
 */
@Composable
private fun ShellChoice(
    sh:    MachineConnectors.InstallShell,
    on:    Boolean,
    modifier: Modifier,
    onChange: (Boolean) -> Unit,
) {
    // Any of the three flags counts, and together they produce a single "подключена" note.
    val wired = sh.telegram || sh.max || sh.mcp
    Surface(
        onClick = { onChange(!on) },
        shape   = RoundedCornerShape(10.dp),
        color   = if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                  else    MaterialTheme.colorScheme.surfaceContainerLow,
        border  = BorderStroke(1.dp,
            if (on) MaterialTheme.colorScheme.primary
            else    MaterialTheme.colorScheme.outlineVariant),
        modifier = modifier,
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.Top) {
            // A null handler makes this checkbox display-only, so a tap is handled once, by the
            // card's `onClick`.
            androidx.compose.material3.Checkbox(checked = on, onCheckedChange = null)
            Column(Modifier.weight(1f).padding(start = 6.dp)) {
                AppText(sh.name, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall)
                AppText(sh.path,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // With neither flag, the line is left out. With both, it reads "уже: печатает
                // ответы · подключена".
                val notes = buildList {
                    if (sh.installed) add("печатает ответы")
                    if (wired)        add("подключена")
                }
                if (notes.isNotEmpty()) {
                    AppText(
                        notes.joinToString(" · ", prefix = "уже: "),
                        modifier = Modifier.padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The config path and the removal caveat appear only while the shell is selected.
                if (on) {
                    AppText(
                        "редактирую ${sh.config}",
                        modifier = Modifier.padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    AppText(
                        "Убрать — только его: ${sh.name} оставляет свои файлы " +
                        "профиля и истории, и если инструмент сам переписывает " +
                        "настройки, он сохраняет ключи, которых не знает — в том " +
                        "числе ключ ZenmeRex",
                        modifier = Modifier.padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
