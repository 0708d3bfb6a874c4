package com.zenmerex.desktop

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenuItem

/** A menu item: a tick on the left when checked, the shortcut on the right. */
internal object MenuScope {

    /**
     * Checked only draws the tick; toggling any state is left to onClick.
     */
    @Composable
    fun Item(
        label: String,
        shortcut: String? = null,
        checked: Boolean = false,
        onClick: () -> Unit
    ) {
        // Without a shortcut the trailing icon is null, so no trailing slot is reserved at all.
        DropdownMenuItem(
            text = { AppText(label) },
            onClick = onClick,
            // An empty spot of the same size keeps the labels of checked and unchecked items aligned.
            leadingIcon = {
                if (checked) Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                else Spacer(Modifier.size(18.dp))
            },
            trailingIcon = shortcut?.let {
                { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
            }
        )
    }
}
