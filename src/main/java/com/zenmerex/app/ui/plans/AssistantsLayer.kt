package com.zenmerex.app.ui.plans

import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.core.sync.HappierClient

/**
 * Снимок слоя помощников для табло: их пункты, рабочие пункты, автоматизации
 * и причина ошибки загрузки, если она была.
 */
class AssistantsLayer(
    val items: List<PlanItem>,
    val next: List<PlanItem>,
    val together: List<PlanItem>,
    val nextTogether: List<PlanItem>,
    val entries: Map<String, AssistantPlans.Entry>,
    val loaded: Boolean,
    val reload: () -> Unit,
    val automations: List<HappierClient.Automation>,
    // Рабочие пункты пользователя — отдельный слой от пунктов помощников выше.
    val work: List<PlanItem>,
    val nextWork: List<PlanItem>,
    val workEntries: Map<String, SchedulePlans.Entry>,
    val workUntimed: List<HappierClient.Automation>,
    val assistantUntimed: List<HappierClient.Automation>,
    /** Причина, по которой слой не собрался; null — ошибки нет. */
    val error: String?,
)
