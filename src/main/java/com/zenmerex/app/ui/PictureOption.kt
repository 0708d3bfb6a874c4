package com.zenmerex.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * A choice that is shown by its picture: a value, a title, whether it is marked as coming soon, and how
 * it draws itself.
 */
class PictureOption<T>(
    val value: T,
    val title: String,
    /** Whether this option is marked as coming soon. */
    val soon: Boolean = false,
    val picture: @Composable BoxScope.() -> Unit,
)
