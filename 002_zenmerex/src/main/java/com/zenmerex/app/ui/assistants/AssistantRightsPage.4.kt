package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider

@Composable
private fun ColumnScope.SandboxSection(
    provider: Boolean,
    online: Boolean,
    cage: AssistantSandboxState?,
    issues: List<RightsIssue>,
    host: String,
    navigation: RightsNavigation,
) {
    // Branches are tried in order and the first match wins, so an offline computer on a provider
    // hides every cage status, and an ongoing check hides the last result.
    val caption = when {
        provider && !online -> "Компьютер не в сети"
        cage?.checking == true -> "Проверяем клетку…"
        // Reported as working only when the own chat is caged, the state is "ready" and no issue
        // of kind Cage remains.
        cage?.status?.ownChatCaged == true &&
            cage?.status?.state == "ready" &&
            issues.none { it.kind == RightsIssue.Kind.Cage } -> "Клетка работает"
        cage?.status?.ownChatCaged == false -> "Клетка в группах"
        cage?.status?.on == false -> "Нужно обновление"
        // Also reached when cage itself is null, since the earlier null-safe comparisons are false
        // for null.
        cage?.status == null -> "Статус клетки неизвестен"
        else -> "Клетка"
    }
    NavRow(
        title = caption,
        value = host,
        icon = Icons.Outlined.Shield,
        tone = Hue.Leaf,
    ) { navigation.open(RightsDestination.Cage) }
    // The count of open issues is shown as meta, and the row is left out when there are none.
    if (issues.isNotEmpty()) {
        RowDivider(true)
        NavRow(
            "Требует внимания",
            meta = issues.size.toString(),
            icon = Icons.Outlined.WarningAmber,
            tone = Hue.Amber,
        ) { navigation.open(RightsDestination.Attention) }
    }
}

// Opens the rights of the tapped place.
private fun openPlace(navigation: RightsNavigation): (RightsPlace) -> Unit =
    { navigation.open(RightsDestination.Place(it.id)) }

@Composable
private fun ColumnScope.AccessEditor(
    session: SessionInfo,
    navigation: RightsNavigation,
    mode: Assistants.AnswerMode,
) {
    NavRow(
        "Действия",
        meta = rightsPermissionTitle(session.permissionMode),
        icon = Icons.Outlined.TouchApp,
        tone = Hue.Pink,
    ) { navigation.open(RightsDestination.Questions) }
    RowDivider(true)
    NavRow(
        "Вопросы агентов",
        meta = mode.title,
        icon = Icons.Outlined.HowToReg,
        tone = Hue.Pink,
    ) { navigation.open(RightsDestination.Questions) }
}

@Composable
private fun ColumnScope.RecheckSandbox(cage: AssistantSandboxState, online: Boolean) {
    // Stays disabled while offline or while a check is already running.
    ActionRow(text = if (cage.checking) "Проверяем…" else "Проверить снова",
        enabled = online && !cage.checking, onClick = cage.recheck)
}

// Shows the tapped issue in the detail dialog.
private fun showDetail(detail: MutableState<RightsIssue?>): (RightsIssue) -> Unit =
    { detail.value = it }
