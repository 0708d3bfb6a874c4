package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable singletons for [ReplyViews].
 */
internal object `ComposableSingletons$ReplyViewsKt` {
  /**
   * The content description is what accessibility services announce for this icon, so it must keep
   * matching the cancel-reply action.
   */
  internal val `lambda$-1862402956`: @Composable () -> Unit = @Composable {
    Icon(
      modifier = Modifier.size(18.dp),
      imageVector = Icons.Outlined.Close,
      contentDescription = "Отменить ответ",
    )
  }
}
