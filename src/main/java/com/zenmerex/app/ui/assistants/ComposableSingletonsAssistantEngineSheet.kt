/*
 * Reusable composable lambdas for the assistant engine sheet: an empty slot, two button labels
 * (restart and later), and a progress indicator that fills the trailing slot of the row shown
 * while switching.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.RowActionProgress

/**
 * No-op content for slots that must be filled but should render nothing.
 */
internal val emptyContent: @Composable () -> Unit = {}

internal val restartLabel: @Composable RowScope.() -> Unit = {
    AppText("Перезапустить")
}

internal val laterLabel: @Composable RowScope.() -> Unit = {
    AppText("Позже")
}

/**
 * Passes null to RowActionProgress.
 */
internal val switchingProgress: @Composable () -> Unit = {
    RowActionProgress(null)
}

// Row shown while the assistant engine is being switched.
internal val switchingRow: @Composable ColumnScope.() -> Unit = {
    ItemRow(
        title = "Меняю…",
        subtitle = "Сначала записывается состояние, потом ассистент перезапускается — окно можно закрыть",
        trailing = switchingProgress,
    )
}
