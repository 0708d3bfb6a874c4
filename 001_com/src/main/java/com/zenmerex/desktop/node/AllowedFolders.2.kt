package com.zenmerex.desktop.node

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderSpecial
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.vector.ImageVector

import com.zenmerex.app.platform.Tooltip
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.ConfirmRemoveSheet
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.SystemFileDialogs

import java.awt.Frame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

fun zenmeRexFolder(): String = DesktopPaths.zenmeRexFolder.path

/**
 * Строка настроек с числом разрешённых папок; по нажатию открывается их список.
 */
@Composable
fun AllowedFoldersRow(node: NodeHost, onClick: () -> Unit) {
    val home = remember { zenmeRexFolder() }
    val folders = remember { mutableStateOf(RemoteAccess.allowedFolders(node.root)) }
    // This is keyed on node, so a different node restarts the polling; the loop stops when the row
    // leaves composition.
    LaunchedEffect(node) {
        // Перечитываем список раз в 5 секунд.
        while (true) {
            // The first read happens when the state is created, so the loop waits before each
            // re-read instead of reading twice at start.
            delay(5_000)
            // Reading the folders runs on Dispatchers.IO so the disk access stays off the UI
            // thread.
            folders.value = withContext(Dispatchers.IO) { RemoteAccess.allowedFolders(node.root) }
        }
    }
    // Counting is redone only when the list object changes, not on every recomposition.
    val (count, sub) = remember(folders.value) { AllowedFolders.summary(AllowedFolders.split(home, folders.value)) }
    NavRow(
        title = "Разрешённые папки",
        sub = sub,
        icon = Icons.Outlined.Folder,
        value = count.toString(),
        hue = Hue.Amber,
        onClick = onClick,
    )
}

@Composable
fun AllowedFoldersPage(node: NodeHost) {
    // The window must be a Frame, or this cast throws; the folder dialog needs it as its owner.
    val window = LocalAppWindow.current as Frame
    val home = remember { zenmeRexFolder() }
    val folders = remember { mutableStateOf(RemoteAccess.allowedFolders(node.root)) }
    val error = remember { mutableStateOf<String?>(null) }
    val removing = remember { mutableStateOf<AllowedFolders.Folder?>(null) }
    // rememberSaveable keeps the expanded state of the service group when the page's state is
    // saved and restored.
    val serviceOpen = rememberSaveable { mutableStateOf(false) }
    val split = remember(folders.value) { AllowedFolders.split(home, folders.value) }

    // Папка ZenmeRex разрешена всегда и не убирается.
    Group("Всегда") {
        // The empty trailing slot means this row has no remove button.
        FolderRow(AllowedFolders.folder(home).copy(name = "ZenmeRex"), Icons.Outlined.Home, Hue.Blue) {}
    }

    Group(if (split.own.isEmpty()) "Ваши папки" else "Ваши папки · ${split.own.size}") {
        split.own.forEach { f ->
            FolderRow(f, Icons.Outlined.Folder, Hue.Amber) {
                IconButton(onClick = { removing.value = f }) {
                    Icon(Icons.Outlined.Close, null)
                }
            }
        }
        ActionRow(
            label = "Добавить папку…",
            icon = Icons.Outlined.CreateNewFolder,
            onCommit = {
                SystemFileDialogs.folder(window, "Папка для агентов с других устройств")?.let {
                    // distinct() keeps the order and drops a folder that is already allowed, so
                    // picking it twice adds nothing; a new path goes at the end.
                    save(folders, node, error, (folders.value + it.absolutePath).distinct())
                }
            },
        )
    }

    error.value?.let { Notice(it, error = true) }

    // Служебные папки показываются отдельной группой, по умолчанию свёрнутой.
    if (split.service.isNotEmpty()) {
        Group(
            title = "Служебные · ${split.service.size}",
            sub = if (!serviceOpen.value) {
                "Папки ассистентов и рабочие места ZenmeRex — убирать их не нужно"
            } else {
                null
            },
        ) {
            if (serviceOpen.value) {
                split.service.forEach { f ->
                    FolderRow(f, Icons.Outlined.FolderSpecial, Hue.Grey) {}
                }
                ActionRow(
                    label = "Свернуть",
                    icon = Icons.Outlined.ExpandLess,
                    onCommit = { serviceOpen.value = false },
                )
            } else {
                ActionRow(
                    label = "Показать",
                    icon = Icons.Outlined.ExpandMore,
                    onCommit = { serviceOpen.value = true },
                )
            }
        }
    }

    removing.value?.let { folder ->
        ConfirmRemoveSheet(
            title = "Убрать «${folder.name}» из разрешённых?",
            sub = "Агенты перестанут начинать в ней работу. Файлы останутся на месте.",
            label = "Убрать",
            onConfirm = { save(folders, node, error, AllowedFolders.without(folders.value, folder.path)) },
            onDismiss = { removing.value = null },
        )
    }
}

private fun save(
    folders: MutableState<List<String>>,
    node: NodeHost,
    error: MutableState<String?>,
    next: List<String>,
) {
    // The list on screen changes before the write is attempted, so if saving fails the new list
    // stays visible and only the error notice is set.
    folders.value = next
    runCatching { RemoteAccess.setAllowedFolders(node.root, next) }
        .onSuccess { error.value = null }
        .onFailure { error.value = "Не сохранилось: ${it.message}" }
}

@Composable
private fun FolderRow(
    f: AllowedFolders.Folder,
    icon: ImageVector,
    hue: Hue,
    trailing: @Composable () -> Unit,
) {
    // Полный путь показывается во всплывающей подсказке.
    Tooltip(f.path, true) {
        ItemRow(
            title = f.name,
            sub = f.note ?: f.parent,
            icon = icon,
            trailing = trailing,
            hue = hue,
            singleLine = true,
        )
    }
}
