/*
 * Holds composable lambdas created once for the now-playing strip: Close, MoreVert and
 * KeyboardArrowDown rounded icons without content descriptions, tinted with the theme's
 * onSurfaceVariant colour, plus a fixed text label. Keeping them as object fields lets callers
 * pass the same lambda instances on every recomposition.
 */
package com.zenmerex.app.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.AppText

internal object ComposableSingletonsNowPlayingStrip {
   internal val closeIcon: @Composable () -> Unit = {
      Icon(Icons.Rounded.Close, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
   }

   internal val moreIcon: @Composable () -> Unit = {
      Icon(Icons.Rounded.MoreVert, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
   }

   internal val collapseIcon: @Composable () -> Unit = {
      Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
   }

   /**
    * The label is a fixed escaped string passed straight to AppText, with no resource lookup.
    */
   internal val shuffleLabel: @Composable () -> Unit = {
      AppText("\u041f\u0435\u0440\u0435\u043c\u0435\u0448\u0430\u0442\u044c")
   }
}
