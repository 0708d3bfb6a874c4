/*
 * Holds fixed composable lambdas for the movie search page as top-level values, so every use
 * refers to one shared instance: the search field's icon and label, two hint texts, the results
 * group title and a loading placeholder row.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Hint

/**
 * A null contentDescription marks the icon as decorative for accessibility services, leaving the
 * label to describe the field.
 */
internal val searchFieldIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
}

internal val searchFieldLabel: @Composable () -> Unit = {
    AppText("Название фильма")
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
 */
internal val searchPromptHint: @Composable LazyItemScope.() -> Unit = {
    val modifier = Modifier.readable()
    Hint("Введите название — русское или как в оригинале, можно с годом: «такси 1998».",
        modifier = modifier.padding(horizontal = 22.dp, vertical = 8.dp))
}

internal val foundGroupTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("Нашлось", modifier = Modifier.readable())
}

/**
 * Unlike the hints and title, this has no LazyItemScope receiver, so it can be used outside lazy
 * list items.
 */
internal val filmRowSkeletonItem: @Composable () -> Unit = {
    FilmRowSkeleton()
}

/**
 * Uses the same 22 by 8 dp padding as searchPromptHint, keeping the two hints aligned with each
 * other.
 */
internal val catalogSearchHint: @Composable LazyItemScope.() -> Unit = {
    val modifier = Modifier.readable()
    Hint("Ищу и в каталоге фильмов…", modifier = modifier.padding(horizontal =
                22.dp, vertical = 8.dp))
}
