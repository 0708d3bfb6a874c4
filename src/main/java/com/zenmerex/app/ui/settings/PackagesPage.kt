/*
 * Builds a settings row for one downloadable module, and picks which known machine is the local
 * one. ModuleRows runs a single ordered decision chain for the subtitle and another for the
 * trailing action, and draws a progress bar under the row only during a download with a known
 * total. newer compares version strings by their numeric parts and decides whether the app is too
 * old for a module. currentMachineId looks only at non-revoked machines, prefers a host match and
 * otherwise takes the freshest. rememberSteadyMachines passes that id to MachineOrder.steady and
 * caches the result per machine map and local host.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowActionProgress
import com.zenmerex.app.ui.TextButton

@Composable
fun ModuleRows(
    mod: NodeModules.Module,
    onInstall: () -> Unit,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
    platform: String? = null,
    brief: Boolean = false,
) {
    // A non-null value wins over everything else: it becomes the subtitle, empties the action slot
    // and hides the progress bar.
    val elsewhere = NodeModules.unavailableOn(platform)
    val busy = mod.state == NodeModules.State.Downloading ||
        mod.state == NodeModules.State.Checking
    // Branches are tried top to bottom, so an earlier condition hides every later one; for
    // example, a module that is short on space and can be installed shows the space warning even
    // while it is downloading.
    val subtitle = when {
        elsewhere != null -> elsewhere
        !mod.supported -> "Нет для этого компьютера: модуль собран для Windows"
        !mod.compatible -> "Сначала обновите ZenmeRex на компьютере — кнопкой «Обновить» выше"
        // Example: minApp "1.10" against app version "1.9" gives 10 > 9, so the "needs app 1.10 or
        // newer" line is shown.
        mod.minApp != null && newer(mod.minApp, PlatformInfo.versionName) ->
            "Нужно приложение ${mod.minApp} или новее"
        // A null freeBytes is formatted as a size of zero.
        mod.short && (mod.canInstall || mod.canUpdate) ->
            "Мало места: свободно ${NodeModules.size(mod.freeBytes ?: 0L)}"
        mod.state == NodeModules.State.Downloading -> {
            val line = NodeModules.progressLine(mod)
            "Скачивается на компьютере" + (line?.let { ": $it" } ?: "…")
        }
        mod.state == NodeModules.State.Checking -> "Проверяю новый движок…"
        mod.state == NodeModules.State.Failed -> mod.failure ?: "Не получилось"
        // Brief rows show the size on disk instead of NodeModules.installedLine.
        brief && mod.installed -> "Установлено · ${NodeModules.size(mod.bytesOnDisk)}" +
            (if (mod.updateAvailable) "\nЕсть обновление · ${NodeModules.size(mod.downloadBytes)}" else "")
        mod.installed -> NodeModules.installedLine(mod) +
            (if (mod.updateAvailable) {
                "\nДоступно: ${mod.availableVersion} · скачать ${NodeModules.size(mod.downloadBytes)}"
            } else "")
        !mod.inChannel -> "Обновления пока нет"
        brief -> "Не установлено" +
            (if (mod.downloadBytes > 0L) " · ${NodeModules.size(mod.downloadBytes)}" else "") +
            if (mod.needsGpu) " · нужна видеокарта" else ""
        else -> "Не установлено · ${mod.availableVersion}" +
            (if (mod.downloadBytes > 0L) " · ${NodeModules.size(mod.downloadBytes)}" else "") +
            if (mod.needsGpu) " · нужна видеокарта" else ""
    }
    // Процент есть только во время скачивания с известным размером.
    val progress = if (mod.state == NodeModules.State.Downloading && mod.total > 0L) {
        (mod.done * 100 / mod.total).toInt().coerceIn(0, 100)
    } else null
    // Значок и цвет берутся по id модуля.
    val (sign, tone) = moduleLook(mod.id)
    ActionItemRow(
        mod.title, subtitle, sign, tone,
    ) {
        // Busy is checked before install or update, so a running download shows progress and a
        // cancel button rather than a second start button.
        when {
            elsewhere != null -> {}
            busy -> Row(verticalAlignment = Alignment.CenterVertically) {
                RowActionProgress(progress)
                TextButton(onClick = onCancel) { Text("Отмена") }
            }
            mod.canInstall || mod.canUpdate -> Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In brief rows the delete icon is never shown, even when removal is allowed.
                if (!brief && mod.canRemove) RemoveIcon(mod, onRemove)
                RowActionButton(
                    if (mod.canUpdate) "Обновить" else "Скачать",
                    primary = !mod.short,
                    onClick = onInstall,
                )
            }
            !brief && mod.canRemove -> RemoveIcon(mod, onRemove)
            // If none of the branches match, the action slot stays empty.
            brief && mod.installed -> ReadyTick()
        }
    }
    // Полоса прогресса под строкой.
    if (elsewhere == null && progress != null) {
        // The fraction comes from the raw done/total values rather than the clamped percent; a
        // non-null progress guarantees that total is above zero, so this never divides by zero.
        LimitBar(
            fraction = mod.done.toFloat() / mod.total,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        )
    }
}

@Composable
private fun RemoveIcon(mod: NodeModules.Module, onRemove: () -> Unit) {
    // The spoken label includes the space that removal would free.
    IconButton(onClick = onRemove) {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = "Удалить · ${NodeModules.size(mod.bytesOnDisk)}",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}

/** The installed mark of a brief row: a green tick. */
@Composable
private fun ReadyTick() {
    Icon(
        androidx.compose.material.icons.Icons.Outlined.CheckCircle,
        contentDescription = "Установлено",
        modifier = Modifier.padding(end = 12.dp),
        tint = com.zenmerex.app.ui.theme.LocalExtraColors.current.success,
    )
}

/*
 * Сравнивает версии по числовым частям: как строка «1.9.89» больше «1.9.105»,
 * а как версия нет. Нечисловые части пропускаются, недостающие считаются нулём.
 */
fun newer(a: String, b: String): Boolean {
    // Parts that are not numbers are dropped: "2.0-beta3" splits into 2, 0 and "beta3", which
    // leaves 2 and 0.
    val x = a.split('.', '-').mapNotNull { it.toIntOrNull() }
    val y = b.split('.', '-').mapNotNull { it.toIntOrNull() }
    // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare as equal.
    for (i in 0 until maxOf(x.size, y.size)) {
        val p = x.getOrNull(i) ?: 0
        val q = y.getOrNull(i) ?: 0
        if (p != q) return p > q
    }
    // Equal versions return false, so the test is strictly greater.
    return false
}

/*
 * Id текущего компьютера среди неотозванных машин: самая свежая из совпавших
 * с localHost по host или hostname. Без совпадения в strict-режиме — null,
 * иначе самая свежая из всех.
 */
fun currentMachineId(
    machines: Collection<MachineInfo>,
    localHost: String?,
    strict: Boolean = false,
): String? {
    // Revoked machines are excluded from both the host match and the fallback.
    val live = machines.filter { !it.revoked }
    val byAddress = localHost?.let { host ->
        live.filter { matchesHost(host, it) }.freshestMachine()?.id
    }
    // In strict mode a null localHost, or no host match, gives null instead of some other machine.
    return byAddress
        ?: if (strict) null else live.freshestMachine()?.id
}

// Порядок через MachineOrder.steady; пересчитывается при смене списка или локального хоста.
@Composable
fun rememberSteadyMachines(machines: Map<String, MachineInfo>): List<MachineInfo> {
    val disk = rememberSettingsPlatform()
    val local = disk.localHost
    // The key is the map and the local host, so a new map instance recomputes the order even if
    // its contents are unchanged.
    return remember(machines, local) {
        MachineOrder.steady(machines.values, currentMachineId(machines.values, local, strict = true))
    }
}

// Активная машина считается самой свежей.
private fun List<MachineInfo>.freshestMachine(): MachineInfo? =
    maxByOrNull { if (it.active) Long.MAX_VALUE else it.activeAt }

// Совпадение по host или hostname без учёта регистра.
private fun matchesHost(localHost: String, m: MachineInfo): Boolean =
    localHost.equals(m.host, ignoreCase = true) ||
        (m.hostname?.let { localHost.equals(it, ignoreCase = true) } ?: false)
