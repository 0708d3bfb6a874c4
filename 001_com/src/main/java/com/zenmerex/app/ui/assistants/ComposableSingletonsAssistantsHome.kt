/*
 * Holds fixed composable slot lambdas (icons, labels, placeholders and list items with Russian
 * text) for the assistants home screen. Each is a val of a singleton object, so it is created once
 * and every caller gets the same lambda instance. Receiver types limit where they can be passed:
 * the lazy-list items need a LazyItemScope and the inbox icon needs a BoxScope.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GroupTitle

/** Composable lambdas shared by the assistants home screen. */
internal object ComposableSingletonsAssistantsHome {
    /**
     * The BoxScope receiver means this fits only slots typed as BoxScope content, not plain
     * composable slots like the icons below.
     */
    internal val inboxIcon: @Composable (BoxScope.() -> Unit) = {
            Icon(Icons.Outlined.Notifications, contentDescription = "Входящие")
    }
    internal val newFolderIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.CreateNewFolder, contentDescription = "Новая папка")
    }
    internal val addIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.Add,
            contentDescription = "Добавить",
        )
    }
    internal val newAssistantText: @Composable (() -> Unit) = {
        AppText("Новый ассистент")
    }
    /**
     * A null content description makes accessibility services skip this icon, so its meaning must
     * come from the paired text.
     */
    internal val newAssistantIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
    }
    internal val assistantGroupText: @Composable (() -> Unit) = {
        AppText("Группа ассистентов")
    }
    internal val assistantGroupIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Groups, contentDescription = null)
    }
    /**
     * Usable only as lazy-list item content; color and type style are read from the theme at
     * composition, so they follow theme changes.
     */
    internal val emptyFolderHint: @Composable LazyItemScope.() -> Unit = {
        AppText(
            "Пока пусто: перенесите сюда ассистента через «В папку…»",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    internal val groupsTitle: @Composable LazyItemScope.() -> Unit = {GroupTitle("Группы")}
    internal val nameLabel: @Composable () -> Unit = {
        AppText("Имя")
    }
    /**
     * Placeholder text, paired with nameLabel above for the same input field.
     */
    internal val namePlaceholder: @Composable (() -> Unit) = {
        AppText("Например, Алиса")
    }
    internal val descriptionLabel: @Composable (() -> Unit) = {
        AppText("Кто он и чем помогает — необязательно")
    }
    internal val descriptionPlaceholder: @Composable (() -> Unit) = {
        AppText("Личный помощник: планы, напоминания, идеи. Обращайся на «ты».")
    }
}
