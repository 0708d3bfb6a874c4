package com.zenmerex.app.ui.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  internal object ConnectorsScreenKt {
    /**
     * One shared instance keeps the lambda equal across recompositions; contentDescription labels
     * the icon for screen readers.
     */
    internal val `lambda$532163927`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Add, contentDescription = "Добавить сервер") }
  }
}
