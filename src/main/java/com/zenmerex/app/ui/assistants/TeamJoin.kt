package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.TeamProfiles

/**
 * Данные для добавления участника в команду: текущие участники ([peers]),
 * флаг ожидания ([willWait]) и обработчик выбранного профиля ([onAdd]).
 */
class TeamJoin(
    val peers: List<TeamPeer>,
    val willWait: Boolean = false,
    val onAdd: (TeamProfiles.Profile) -> Unit,
)
