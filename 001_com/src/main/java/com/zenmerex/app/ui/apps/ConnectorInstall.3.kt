package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.theme.localExtraColors

/**
 * Second step of the install flow: a review of the picked machines and their plans before
 * confirming.
 */
@Composable
private fun Plan(
    picked: List<Pair<MachineInfo, MachineConnectors.InstallPlan>>, chosen: Map<String, Set<String>>,
    values: Map<String, String>, plan: MachineConnectors.InstallPlan?, onBack: () -> Unit
) {
    Head("Проверьте и подтвердите", "Шаг 2 из 2 · план установки", onBack)
    val colors = localExtraColors.current
    picked.forEach { (m, p) ->
        CardSurface(Modifier.fillMaxWidth().padding(bottom = 12.dp)) { planPickedCard(p, m, colors, chosen) }
    }
    // Cards for the picked machines always render; the launch, keys and warning sections appear
    // only once a combined plan exists.
    if (plan == null) return
    GroupHeading("Что запустится", Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp))
    CardSurface(Modifier.fillMaxWidth()) { planLaunchCard(plan) }
    // The keys section is omitted when the plan takes no inputs, so no empty card appears.
    if (plan.inputs.isNotEmpty()) {
        GroupHeading("Ключи", Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp))
        CardSurface(Modifier.fillMaxWidth()) { planKeysCard(plan, values) }
    }
    // The rights warning is shown only for a local plan.
    if (plan.local) {
        Notice("Ставьте только то, чему доверяете. Удалить можно в один шаг.", true,
            title = "Программа запустится с вашими правами", icon = Icons.Outlined.GppMaybe,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
    }
}
