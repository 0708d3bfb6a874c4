/*
 * Draws the outlined edit icon, labelled for screen readers with the Russian word for edit.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun PlanDetailsEditIcon() {
    Icon(Icons.Outlined.Edit, contentDescription = "Изменить")
}
