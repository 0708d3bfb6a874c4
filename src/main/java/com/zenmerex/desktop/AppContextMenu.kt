/*
 * Chooses an icon for a context-menu item: an IconMenuItem supplies its own, standard items are
 * matched by label, and any other item gets null.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Иконка пункта контекстного меню: своя у [IconMenuItem], для стандартных пунктов —
 * по их подписи.
 */
internal fun iconFor(item: ContextMenuItem): ImageVector? =
    (item as? IconMenuItem)?.icon ?: when (item.label) {
        // Matching is by label equality, so a standard item whose label differs from these
        // RussianLocalization values gets no icon.
        RussianLocalization.copy -> Icons.Outlined.ContentCopy
        RussianLocalization.cut -> Icons.Outlined.ContentCut
        RussianLocalization.paste -> Icons.Outlined.ContentPaste
        RussianLocalization.selectAll -> Icons.Outlined.SelectAll
        else -> null
    }
