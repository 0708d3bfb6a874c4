/*
 * Supplies reusable composable lambdas for the notes list screen: add and search icons, a search
 * label, and LazyItemScope bodies for a loading hint, the pinned and other group titles, and a
 * spacer. The LazyItemScope lambdas have the type that LazyListScope.item takes as content, so
 * they can be passed to it directly.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Hint

/**
 * Carries a description so screen readers announce the add action, while searchIcon leaves its
 * description null.
 */
val addNoteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = "Новая заметка"
    )
}

val searchNotesText: @Composable () -> Unit = {
    AppText(text = "Поиск по заметкам")
}

val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
}

val loadingHintItem: @Composable LazyItemScope.() -> Unit = {
    Hint(
        "Загружаю заметки…",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp)
    )
}

val pinnedTitleItem: @Composable LazyItemScope.() -> Unit = {
    GroupTitle(
        "Закреплённые",
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp)
    )
}

/**
 * Its top padding is larger than pinnedTitleItem's, 14 dp against 10 dp, so the second group sits
 * further from the items above it.
 */
val othersTitleItem: @Composable LazyItemScope.() -> Unit = {
    GroupTitle(
        "Остальные",
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp)
    )
}

val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}
