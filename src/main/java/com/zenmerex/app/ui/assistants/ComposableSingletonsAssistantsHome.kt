/*
 * Holds fixed pieces of Compose UI for the assistants home screen as top-level lambda values:
 * single icons or Russian text lines, drawn with `AppText` or `GroupTitle`. Each value is built
 * once when the file's properties are initialized, so every caller reuses the same lambda
 * instance. Callers pass them as slot content, and the receiver type decides which slot each one
 * fits.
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

/**
 * The `BoxScope` receiver means this lambda can only run as the content of a `Box`. The string is
 * the content description that screen readers announce.
 */
internal val notificationsBadgeIcon: @Composable() BoxScope.() -> Unit = @androidx.compose.runtime.Composable {
    Icon(Icons.Outlined.Notifications, "Входящие")
}

internal val createNewFolderIcon: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    Icon(Icons.Outlined.CreateNewFolder, "Новая папка")
}

internal val addIcon: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    Icon(Icons.Outlined.Add, "Добавить")
}

internal val newAssistantText: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    AppText("Новый ассистент")
}

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val autoAwesomeIcon: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    Icon(Icons.Outlined.AutoAwesome, null)
}

internal val assistantGroupsText: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    AppText("Группа ассистентов")
}

internal val groupsIcon: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    Icon(Icons.Outlined.Groups, null)
}

/**
 * The `LazyItemScope` receiver makes this fit only as an item in a lazy list. Its style and colour
 * come from `MaterialTheme`, so they follow the active theme, and padding is 20dp on the sides and
 * 8dp above and below.
 */
internal val emptyHintItem: @Composable() LazyItemScope.() -> Unit = @androidx.compose.runtime.Composable {
    AppText("Пока пусто: перенесите сюда ассистента через «В папку…»", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
}

/**
 * This is also lazy-list item content, used as a section title row.
 */
internal val groupsTitleItem: @Composable() LazyItemScope.() -> Unit = @androidx.compose.runtime.Composable {
    GroupTitle("Группы")
}

internal val nameLabel: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    AppText("Имя")
}

internal val nameExample: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    AppText("Например, Алиса")
}

internal val whoIsItText: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    AppText("Кто он и чем помогает — необязательно")
}

internal val personalAssistantText: @Composable() () -> Unit = @androidx.compose.runtime.Composable {
    AppText("Личный помощник: планы, напоминания, идеи. Обращайся на «ты».")
}
