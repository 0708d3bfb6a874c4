/*
 * Keeps the goal views' button labels, flag icon and placeholder text as composable lambdas
 * created once in an object. The three button lambdas take a RowScope receiver, so each can be
 * passed as the content of a Row-based slot such as a button.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.AppText

// Shared composable lambdas used by the goal views.
internal object ComposableSingletonsGoalViews {
  internal val removeButtonContent: @Composable RowScope.() -> Unit = {
      AppText(text = "Убрать")
   }

  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
      AppText(text = "Отмена")
   }

  internal val editButtonContent: @Composable RowScope.() -> Unit = {
      AppText(text = "Изменить")
   }

  /**
   * A null contentDescription marks the flag as decorative for accessibility services.
   */
  internal val flagIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Outlined.Flag, contentDescription = null)
   }

  /**
   * Shows an example goal as a hint. The raw string has no escapes, so the text appears exactly as
   * written.
   */
  internal val goalPlaceholder: @Composable () -> Unit = {
      AppText(
         text = """Например: довести тесты до зелёного и открыть PR""",
      )
    }
}
