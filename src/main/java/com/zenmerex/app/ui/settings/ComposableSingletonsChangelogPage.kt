package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

// Singleton lambdas container
object `ComposableSingletons$ChangelogPageKt` {
  /**
   * Each val holds one shared lambda instance that every caller reuses.
   */
  internal val searchPlaceholder: @Composable () -> Unit = @Composable {
    AppText("Поиск по истории")
  }

  internal val searchIcon: @Composable () -> Unit = @Composable {
    // A null content description leaves the icon unannounced by accessibility services.
    Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
  }

  internal val versionText: @Composable () -> Unit = @Composable {
    AppText(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), text = "У вас эта версия", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelMedium)
  }

  /**
   * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material 3 Button content.
   */
  internal val updateLabel: @Composable RowScope.() -> Unit = @Composable {
    AppText(text = "Обновить")
  }
}
