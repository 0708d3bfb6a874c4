/*
 * Keeps one shared composable lambda that draws nothing, for slots needing empty content.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.Composable

internal object ComposableSingletonsTaskViewsKt {
    internal val emptyContent: @Composable () -> Unit = {}
}
