/*
 * Keeps two parameterless composable lambdas as vals on an object, so every caller reads the same
 * shared instance instead of building a new lambda.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.people.MyAvatar

/** Own avatar and divider used by the reaction views. */
object `ComposableSingletons$ReactionViewsKt` {

    internal val `lambda$994211508`: @Composable () -> Unit =
        { MyAvatar(size = 46.dp) }

    /**
     * Padding of 2 dp on top and bottom adds 4 dp of height around the divider line.
     */
    internal val `lambda$544817561`: @Composable () -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 2.dp),
        )
    }
}
