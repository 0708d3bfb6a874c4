package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionGoal
import com.zenmerex.app.core.sync.HappierClient

/**
 * Задаёт сессии цель для агента и токен-бюджет; без бюджета он снимается.
 * Статус «active» передаётся, только когда цель уже стоит.
 */
suspend fun setSessionGoal(c: HappierClient, id: String, budget: Long?, current: SessionGoal?, objective: String) {
    // The last argument is true exactly when budget is null, so omitting a budget clears it.
    c.setGoal(id, objective, if (current != null) "active" else null, budget, budget == null)
}
