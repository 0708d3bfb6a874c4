package com.zenmerex.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Шесть пунктов рельса. «Чаты/Настройки» — вид списка (listed).
 * «Входящие/Поиск/Папки/Задачи» — отдельные экраны.
 */
enum class RailItem(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets ordinal and entries order, so reordering changes both.
     */
    Chats("Чаты", Icons.Outlined.Home),
    Inbox("Входящие", Icons.Outlined.Notifications),
    Search("Поиск", Icons.Outlined.Search),
    Folders("Папки", Icons.Outlined.FolderOpen),
    Tasks("Задачи", Icons.Outlined.TaskAlt),
    Settings("Настройки", Icons.Outlined.Settings);

    /**
     * Only Chats and Settings count as listed; Inbox, Search, Folders and Tasks are separate screens, so
     * they return false.
     */
    val listed: Boolean get() = this == Chats || this == Settings
}
