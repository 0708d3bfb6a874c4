/*
 * Turns the node's raw list of allowed folder paths into display rows and writes edits back to the
 * node. AllowedFolders compares paths through key, which ignores separator style, trailing
 * separators and case, and sorts them into own and service folders. The row composable polls the
 * list every five seconds and shows a count and short summary. The page shows the home folder as
 * fixed, own folders with remove buttons, an add action through the system folder dialog, and a
 * collapsible service group. Every edit goes through save, which updates the shared state before
 * persisting and shows any failure as a notice.
 */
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

/**
 * Правила разбора списка разрешённых папок: отделение служебных папок
 * от своих, разбор пути на имя и родителя и сводка для показа.
 */
object AllowedFolders {
    /**
     * path is kept exactly as given; name and parent come from folder(), and a non-null note
     * replaces parent as the row subtitle.
     */
    data class Folder(val path: String, val name: String, val parent: String, val note: String? = null)

    data class Split(val own: List<Folder>, val service: List<Folder>)

    /**
     * Делит папки на свои и служебные. Сама home пропускается, папки внутри home
     * считаются служебными (`assistants/<имя>` получает пометку), как и папки
     * внутри каталога `.happier`. Дубликаты сравниваются по [key].
     */
    fun split(home: String, folders: List<String>): Split {
        /**
         * Because keys drop case and separator style, "C:\Work\App\" and "c:/work/app" are the
         * same folder here.
         */
        val homeKey = key(home)
        val own = mutableListOf<Folder>()
        val hidden = mutableListOf<Folder>()
        /**
         * The first spelling of each folder wins; later entries with the same key are dropped
         * before sorting.
         */
        folders.distinctBy(::key).forEach { path ->
            val current = key(path)
            if (current == homeKey) return@forEach
            val item = folder(path)
            if (current.startsWith("$homeKey/")) {
                // With home "/h", "/h/assistants/a" splits to ["assistants", "a"] and gets the
                // note, while "/h/assistants" or "/h/assistants/a/x" are service folders without a
                // note.
                val relative = current.removePrefix("$homeKey/").split('/')
                hidden += item.copy(
                    note = when {
                        relative.size == 2 && relative[0] == "assistants" -> "папка ассистента"
                        else -> null
                    },
                )
                return@forEach
            }
            val segments = current.split('/')
            // Only the first marker segment counts: "/p/.happier/w" splits to ["", "p",
            // ".happier", "w"], marker 2 is below lastIndex 3, so it is service; for "/p/.happier"
            // the marker equals lastIndex, so it stays own.
            val marker = segments.indexOf(".happier")
            // Служебной считается только папка, лежащая внутри `.happier`, а не он сам
            if (marker in 0 until segments.lastIndex) hidden += item
            else own += item
        }
        return Split(own, hidden)
    }

    fun folder(path: String): Folder {
        // A path made only of separators, such as "/", would trim to empty, so it falls back to
        // the original string.
        val clean = path.trimEnd('\\', '/').ifEmpty { path }
        val separator = clean.lastIndexOfAny(charArrayOf('\\', '/'))
        // With no separator the whole trimmed path is the name and the parent is empty.
        if (separator < 0) return Folder(path, clean, "")
        // Для корня диска («C:») разделитель остаётся в имени родителя
        val parent = clean.substring(0, separator).let { part ->
            if (part.endsWith(':')) "$part${clean[separator]}" else part
        }
        // For "/" the separator is at 0, the parent is empty and the name falls back to "/"; for
        // "C:\Data" the parent is "C:\" and the name is "Data".
        val name = clean.substring(separator + 1).ifEmpty { clean }
        return Folder(path, name, parent)
    }

    /**
     * The count includes ZenmeRex itself: own folders a, b, c give (4, "ZenmeRex, a и ещё 2").
     */
    fun summary(split: Split): Pair<Int, String> {
        val names = listOf("ZenmeRex") + split.own.map { it.name }
        // With no own folders this gives (1, first name) and no suffix.
        return names.size to names.take(2).joinToString(", ") +
            if (names.size > 2) " и ещё ${names.size - 2}" else ""
    }

    /**
     * Paths that differ only in case, slash direction or trailing slashes map to one key; ".." and
     * links are not resolved.
     */
    fun key(path: String): String = path.replace('\\', '/').trimEnd('/').lowercase()

    /**
     * Every entry with the same key is removed, so all spellings of the folder go at once.
     */
    fun without(folders: List<String>, path: String): List<String> {
        val target = key(path)
        return folders.filterNot { key(it) == target }
    }
}

fun zenmeRexFolder(): String = DesktopPaths.zenmeRexFolder.path

/**
 * Строка настроек с числом разрешённых папок; по нажатию открывается их список.
 */
@Composable
fun AllowedFoldersRow(node: NodeHost, onClick: () -> Unit) {
    // Read once per composition of this row and never refreshed.
    val home = remember { zenmeRexFolder() }
    // The first read runs on the calling thread during composition; only the later refreshes move
    // to IO.
    val folders = remember { mutableStateOf(RemoteAccess.allowedFolders(node.root)) }
    // Keyed by node, so polling restarts for a new node and stops when the row leaves composition;
    // the first refresh comes after the delay.
    LaunchedEffect(node) {
        // Перечитываем список раз в 5 секунд.
        while (true) {
            delay(5_000)
            folders.value = withContext(Dispatchers.IO) { RemoteAccess.allowedFolders(node.root) }
        }
    }
    // The split and summary are recomputed only when the list value changes.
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
    // The window is cast to an AWT Frame because the folder dialog below takes it.
    val window = LocalAppWindow.current as Frame
    val home = remember { zenmeRexFolder() }
    // Read once when the page enters composition; unlike the row, this page does not poll.
    val folders = remember { mutableStateOf(RemoteAccess.allowedFolders(node.root)) }
    val error = remember { mutableStateOf<String?>(null) }
    val removing = remember { mutableStateOf<AllowedFolders.Folder?>(null) }
    // Only the expanded flag survives recreation through rememberSaveable; the other states reset.
    val serviceOpen = rememberSaveable { mutableStateOf(false) }
    val split = remember(folders.value) { AllowedFolders.split(home, folders.value) }

    // Папка ZenmeRex разрешена всегда и не убирается.
    Group("Всегда") {
        // The trailing slot is empty, so this row has no remove button.
        FolderRow(AllowedFolders.folder(home).copy(name = "ZenmeRex"), Icons.Outlined.Home, Hue.Blue) {}
    }

    // The count appears in the title only when there is at least one own folder.
    Group(if (split.own.isEmpty()) "Ваши папки" else "Ваши папки · ${split.own.size}") {
        split.own.forEach { f ->
            FolderRow(f, Icons.Outlined.Folder, Hue.Amber) {
                // Only marks the folder; the confirm sheet below does the removal.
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
                    // distinct compares exact strings, so a path differing only in case from an
                    // existing entry is still appended.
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

    // The sheet is shown while a folder is marked; dismissing clears the mark.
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

/**
 * The state changes before the write, so the screen shows the new list even when saving throws.
 */
private fun save(
    folders: MutableState<List<String>>,
    node: NodeHost,
    error: MutableState<String?>,
    next: List<String>,
) {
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
        // The note, when present, is shown instead of the parent path.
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
