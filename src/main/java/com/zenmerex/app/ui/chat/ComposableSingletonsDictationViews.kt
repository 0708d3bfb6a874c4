/*
 * Holds fixed pieces of composable content, each created once as a property of a singleton object,
 * so callers can pass the same instance into button, dialog and icon slots instead of building a
 * new lambda on every recomposition. The RowScope lambdas fit row-based slots such as button
 * content, and the plain lambdas fit title or icon slots.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

object ComposableSingletonsDictationViews {
  internal val lambda_771730481: @Composable RowScope.() -> Unit = { AppText("Пропустить") }
  /**
   * The icon is 16dp with a 4dp gap before the label. Its contentDescription is null, so the text
   * beside it gives the meaning to accessibility services.
   */
  internal val lambda_898693960: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    AppText("Повторить")
  }
  internal val lambda_450449173: @Composable RowScope.() -> Unit = { AppText("Отмена") }
  internal val lambda_474151456: @Composable RowScope.() -> Unit = { AppText("Повторить") }
  internal val lambda_861059539: @Composable RowScope.() -> Unit = { AppText("Удалить") }
  internal val lambda_863895366: @Composable () -> Unit = { AppText("Удалить запись?") }
  /**
   * This content is only an icon, so its contentDescription is the only accessible label. The
   * Close icon below differs only in this description.
   */
  internal val lambda_1049161251: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Close, contentDescription = "Закрыть ошибку") }
  internal val lambda_1772364618: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Close, contentDescription = "Удалить запись") }
  /**
   * Uses the same icon, gap and label layout as the retry content above, but with the Share icon.
   */
  internal val lambda_1876716405: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    AppText("Поделиться")
  }
}
