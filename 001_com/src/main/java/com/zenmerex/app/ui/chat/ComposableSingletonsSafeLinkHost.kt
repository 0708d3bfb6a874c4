package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

/**
 * Composable singletons for [SafeLinkHost].
 */
internal object `ComposableSingletons$SafeLinkHostKt` {
  internal val `lambda$1976419337`: @Composable RowScope.() -> Unit = @Composable {
    AppText(text = "Понятно")
  }

  internal val `lambda$-26887648`: @Composable RowScope.() -> Unit = @Composable {
    AppText(text = "Открыть")
  }

  internal val `lambda$1572261410`: @Composable RowScope.() -> Unit = @Composable {
    AppText(text = "Отмена")
  }

  /**
   * Unlike the RowScope labels above, this takes no receiver, so it fits a plain composable slot.
   */
  internal val `lambda$704344272`: @Composable () -> Unit = @Composable {
    AppText(text = "Эту ссылку не открываю")
  }
}
