/*
 * Keeps one shared composable that draws the outlined close icon, with a content description that
 * accessibility services can read aloud.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsSelectTextScreen {
    internal val closeIconLambda: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Outlined.Close, contentDescription = "Закрыть")
    }
}
