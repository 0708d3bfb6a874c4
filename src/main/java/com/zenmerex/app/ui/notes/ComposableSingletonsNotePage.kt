/*
 * Provides shared composable slot lambdas for note actions: an overflow icon, a task label with
 * its icon, and a delete label with its icon. Because none takes parameters, each one is built
 * once and can be reused wherever a slot is expected.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

/**
 * The only icon in this file given a content description, so screen readers announce it.
 */
val moreActionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.MoreVert,
        contentDescription = "Действия с заметкой"
    )
}

val markAsTaskText: @Composable () -> Unit = {
    AppText(text = "Сделать делом")
}

val taskAltIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.TaskAlt, contentDescription = null)
}

val deleteText: @Composable () -> Unit = {
    AppText("Удалить", color = MaterialTheme.colorScheme.error)
}

/**
 * Tinted with the theme's error color to match deleteText.
 */
val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}
