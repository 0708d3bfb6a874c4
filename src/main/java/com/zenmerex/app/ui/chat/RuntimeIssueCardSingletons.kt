/*
 * Holds one shared row-label composable showing the Russian text for opening the service's
 * website.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

internal object RuntimeIssueCardSingletons {
    val openServiceSiteLabel: @Composable RowScope.() -> Unit = {
        AppText("Открыть сайт сервиса")
    }
}
