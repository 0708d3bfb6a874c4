/*
 * Holds two private composables: an outlined add icon labelled for screen readers, and an AppText
 * caption for a new undated task.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText

@Composable
private fun UndatedAddIcon() {
    Icon(Icons.Outlined.Add, contentDescription = "Добавить дело без даты")
}

@Composable
private fun UndatedNewText() {
    AppText("Новое дело без даты")
}
