package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.people.PeoplePicker

// region Детали
// Строка действий верхнего бара страницы-папки: «+ Новое» и «⋮».

@Composable
private fun RowScope.PageBarActions(
    folder: PlanItem?,
    plusDelegate: MutableState<Boolean>,
    newInDelegate: MutableState<PlanItem?>,
    folderIdDelegate: MutableState<Long>,
    openIdDelegate: MutableState<Long?>,
    picker: PeoplePicker,
    namingDelegate: MutableState<NamingTarget?>,
    folderMenuDelegate: MutableState<Boolean>,
    removingDelegate: MutableState<PlanItem?>,
) {
    // «+ Новое»: заметка, папка или файл.
    var plusMenu by plusDelegate
    // The Box wraps the button and its menu together so the dropdown opens anchored to this button
    // rather than elsewhere in the row.
    Box {
        CircleButton(Icons.Outlined.Add, "Новая заметка, папка или файл") { plusMenu = true }
        // Visibility is kept in the caller's state, so the menu survives recomposition; dismissing
        // only clears the flag.
        DropdownMenu(expanded = plusMenu, onDismissRequest = { plusMenu = false }) {
            NewItemMenuContent(
                newInDelegate = newInDelegate,
                folderIdDelegate = folderIdDelegate,
                openIdDelegate = openIdDelegate,
                folder = folder,
                picker = picker,
                plusDelegate = plusDelegate,
                namingDelegate = namingDelegate,
            )
        }
    }
    // ⋮ текущей папки — только когда открыта папка.
    if (folder != null) {
        // Reading the delegate here keeps the open flag outside this function.
        var folderMenu by folderMenuDelegate
        Box {
            CircleButton(Icons.Outlined.MoreVert, "Действия с папкой") { folderMenu = true }
            DropdownMenu(expanded = folderMenu, onDismissRequest = { folderMenu = false }) {
                // The null check above smart-casts folder, so the menu content receives a non-null
                // folder.
                FolderMenuContent(
                    folder = folder,
                    folderMenuDelegate = folderMenuDelegate,
                    namingDelegate = namingDelegate,
                    removingDelegate = removingDelegate,
                )
            }
        }
    }
}
// endregion
