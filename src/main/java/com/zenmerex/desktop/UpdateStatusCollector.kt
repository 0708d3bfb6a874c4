package com.zenmerex.desktop

import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.desktop.update.AppUpdater
import kotlinx.coroutines.flow.FlowCollector

// Время проверки отмечаем, только если проверка не идёт и не упала; заметку обновляем всегда.
internal class UpdateStatusCollector(private val container: DesktopContainer) : FlowCollector<AppUpdater.Status> {
    override suspend fun emit(value: AppUpdater.Status) {
        when {
            // Failed and Checking are matched first, so a checkedAt carried by those phases is
            // never recorded.
            value.phase == AppUpdater.Phase.Failed -> Unit
            value.phase == AppUpdater.Phase.Checking -> Unit
            value.checkedAt != null -> UpdateCenter.checked(value.checkedAt)
        }
        UpdateCenter.note(container.updateNote(value))
    }
}
