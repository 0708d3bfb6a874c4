/*
 * Supplies two fixed composable slots for people search views: a padded section title and a retry
 * label.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
 */
val `lambda$483022186`: @Composable LazyItemScope.() -> Unit = @Composable {
  PeopleSectionTitle(
    title = "Сообщения",
    modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 2.dp)
  )
}

val `lambda$1473128769`: @Composable RowScope.() -> Unit = @Composable {
  AppText("Повторить")
}
