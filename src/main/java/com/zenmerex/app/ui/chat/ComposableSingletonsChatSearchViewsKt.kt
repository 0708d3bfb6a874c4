/*
 * Holds reusable composable lambdas for the chat search UI: three icons whose strings serve as
 * accessibility content descriptions, and a padded section title for the message results.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.people.PeopleSectionTitle

internal object ComposableSingletonsChatSearchViewsKt {
    var nextMatchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowDown, "Следующее совпадение")
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as lazy list item content; it leaves
     * 12 dp above the title and 2 dp below.
     */
    var messagesSectionTitle: @Composable LazyItemScope.() -> Unit = {
        PeopleSectionTitle("Сообщения", Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 2.dp))
    }

    var previousMatchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowUp, "Предыдущее совпадение")
    }

    /**
     * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
     */
    var closeSearchIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Закрыть поиск")
    }
}
