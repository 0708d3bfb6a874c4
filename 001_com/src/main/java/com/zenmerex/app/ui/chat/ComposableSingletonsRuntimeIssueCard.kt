package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

/**
 * Composable singletons for [RuntimeIssueCard].
 */
internal object `ComposableSingletons$RuntimeIssueCardKt` {
  /**
   * Captures nothing, so one instance is reused across recompositions.
   */
  internal val `lambda$582414446`: @Composable RowScope.() -> Unit = @Composable {
    AppText(text = "Открыть сайт сервиса")
  }
}
