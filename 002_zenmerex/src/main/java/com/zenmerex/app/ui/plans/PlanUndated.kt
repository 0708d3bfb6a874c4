/*
 * Supplies two composable lambdas for undated plan items, an add icon and a title, both with fixed
 * Russian text.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.AppText

/**
 * Screen readers announce the content description for this icon.
 */
internal val planUndatedAddIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = "Добавить дело без даты")
}

internal val planUndatedNewTitle: @Composable () -> Unit = {
    AppText("Новое дело без даты")
}
