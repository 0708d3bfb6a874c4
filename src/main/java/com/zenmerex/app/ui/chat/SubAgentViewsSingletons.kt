/*
 * Holds seven prebuilt composable lambdas: six draw fixed Russian labels through AppText and one
 * draws a group-work icon. Callers can pass the same instance into composable slots each time
 * instead of building a new lambda on every recomposition.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GroupWork
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.zenmerex.app.ui.AppText

// Shared, state-free composable lambdas used by the sub-agent views (button labels and icons).
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SubAgentViewsKt` {
    /**
     * Typed with a RowScope receiver so it fits row-content slots such as button bodies. The
     * receiver is ignored, and the label reads "Stop sub-agent".
     */
    internal val `lambda$1146167015`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1146167015,
        tracked = false,
        block = @Composable { _: RowScope ->
            AppText(text = "Остановить подагента")
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * tracked = false fits here because the block captures nothing and reads no changing values.
     */
    internal val `lambda$205754320`: @Composable () -> Unit = composableLambdaInstance(
        key = 205754320,
        tracked = false,
        block = @Composable {
            AppText(text = "Только чтение")
        }
    ) as @Composable () -> Unit
    /**
     * This is a plain () -> Unit slot, unlike the RowScope ones, and its label reads "Can modify
     * files".
     */
    internal val `lambda$-716841031`: @Composable () -> Unit = composableLambdaInstance(
        key = -716841031,
        tracked = false,
        block = @Composable {
            AppText(text = "Может менять файлы")
        }
    ) as @Composable () -> Unit
    internal val `lambda$807097284`: @Composable () -> Unit = composableLambdaInstance(
        key = 807097284,
        tracked = false,
        block = @Composable {
            AppText(text = "Поручить другому агенту")
        }
    ) as @Composable () -> Unit
    internal val `lambda$-878802651`: @Composable () -> Unit = composableLambdaInstance(
        key = -878802651,
        tracked = false,
        block = @Composable {
            // contentDescription = null gives the icon no accessibility label, so screen readers
            // skip it.
            Icon(imageVector = Icons.Outlined.GroupWork, contentDescription = null)
        }
    ) as @Composable () -> Unit
    internal val `lambda$1036543467`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1036543467,
        tracked = false,
        block = @Composable { _: RowScope ->
            AppText(text = "Запустить")
        }
    ) as @Composable RowScope.() -> Unit
    /**
     * Each key differs from the others here, which keeps every lambda's composition group
     * distinct.
     */
    internal val `lambda$113376041`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 113376041,
        tracked = false,
        block = @Composable { _: RowScope ->
            AppText(text = "Отмена")
        }
    ) as @Composable RowScope.() -> Unit
}
