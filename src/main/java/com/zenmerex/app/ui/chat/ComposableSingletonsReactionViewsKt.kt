/*
 * Keeps two parameterless composable lambdas in a singleton object, so each is created once and
 * then reused: a horizontal divider with 2 dp vertical padding, and a MyAvatar call given 46 dp.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.people.MyAvatar

object ComposableSingletonsReactionViewsKt {

    internal val lambda544817561: @Composable () -> Unit = @Composable {
        HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
    }

    internal val lambda1163311559: @Composable () -> Unit = @Composable { MyAvatar(46.dp) }
}
