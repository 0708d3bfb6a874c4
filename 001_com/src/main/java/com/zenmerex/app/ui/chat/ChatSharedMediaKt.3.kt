package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.LateProgress

// Индикатор загрузки в виде элемента списка.
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
  LateProgress(Modifier.fillMaxWidth().padding(top = 2.dp))
}

/**
 * Kept as a top-level value, so every list that adds this item reuses the same lambda instance
 * instead of creating one on each composition.
 */
internal val searchingItem: @Composable LazyItemScope.() -> Unit = {
  Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    Spacer(Modifier.width(10.dp))
    AppText("Ищу в истории чата…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}

internal val searchLabel: @Composable () -> Unit = { AppText("Поиск в истории чата") }
/**
 * With a null content description, accessibility services treat the search icon as decoration and
 * skip it.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }
/**
 * Unlike the search icon, this one has a spoken label, so screen readers announce the clear
 * action.
 */
internal val clearIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Очистить поиск") }
