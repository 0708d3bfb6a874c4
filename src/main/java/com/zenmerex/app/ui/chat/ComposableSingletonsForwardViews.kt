/*
 * Holds fixed pieces of the forward views' UI as composable lambdas created once in an object, so
 * the same instance can be passed as a slot each time. They cover an optional-comment label, an
 * empty slot, three icons and the forward button's content.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

// Shared composable lambdas used by the forward views.
internal object ComposableSingletonsForwardViews {
  internal val commentLabel: @Composable () -> Unit = {
      AppText("Комментарий (необязательно)")
   }

  /**
   * Draws nothing, for a slot parameter that needs a lambda but should stay blank.
   */
  internal val emptyContent: @Composable () -> Unit = {
   }

  /**
   * This icon and the copy icon carry a content description, so screen readers announce them; the
   * search icon passes null and is treated as decorative.
   */
  internal val clearSelectionIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Outlined.Close, contentDescription = "Отменить выбор")
   }

  internal val searchIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
   }

  /**
   * The RowScope receiver lets this fill a Row-based slot such as a button's content. It lays out
   * the 18 dp auto-mirrored icon, an 8 dp gap and the label in a row; the icon flips in
   * right-to-left layouts.
   */
  internal val forwardButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector =
         Icons.AutoMirrored.Outlined.Forward,
         contentDescription = null,
         modifier = Modifier.size(18.dp)
      )
      Spacer(modifier = Modifier.width(8.dp))
      AppText(text = "Переслать")
   }

  internal val copyIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Копировать")
   }
}
