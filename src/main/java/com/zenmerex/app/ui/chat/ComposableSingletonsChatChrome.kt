/*
 * Holds composable lambdas as object-level values, so each icon or empty slot is built once and
 * reused wherever it is passed as content. None of them reads state or takes parameters.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas for the chat chrome. */
internal object ComposableSingletonsChatChrome {
    // Empty row content.
    val lambda1701952552: @Composable RowScope.() -> Unit = {}

    /**
     * Draws the outlined menu icon at the default icon size, with a Russian accessibility label.
     */
    val lambda664512571: @Composable () -> Unit = {
        Icon(Icons.Outlined.Menu, contentDescription = "Меню")
    }

    /**
     * Draws the rounded plus icon for attaching a file, sized to 26 dp rather than the default
     * icon size.
     */
    val lambda541871334: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = "Прикрепить файл",
            modifier = Modifier.size(26.dp),
        )
    }
}
