/*
 * Holds an action's title, Compose vector icon and click callback together.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.ui.graphics.vector.ImageVector

internal class ProfileAction(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
