/*
 * Holds fixed composable lambdas as properties of a singleton object, so each one is built once
 * and every reader gets the same instance. The RowScope lambdas draw row content: an 18 dp
 * outlined icon alone, a text label alone, or an icon, a 6 dp gap and a label. The one
 * LazyItemScope lambda draws a padded empty-list message in the theme's onSurfaceVariant color.
 * None of them take parameters or keep state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText

/** Общие экземпляры composable-лямбд, используемых в Navigator. */
internal object ComposableSingletonsNavigatorKt {

    internal val lambda876671900: @Composable RowScope.() -> Unit = @Composable {
        // The content description is null, so accessibility services treat this icon as decorative
        // and announce nothing for it.
        Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val lambda1389962453: @Composable RowScope.() -> Unit = @Composable { AppText(text = "Повторить") }

    internal val lambda677096740: @Composable LazyItemScope.() -> Unit = @Composable {
        AppText(
            text = "Сообщений пока нет",
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val lambda428915941: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Outlined.Save, contentDescription = null, modifier = Modifier.size(18.dp))
        // This 6 dp spacer keeps the icon apart from its label, and the share lambda below repeats
        // the same gap.
        Spacer(Modifier.width(6.dp))
        AppText("Файл")
    }

    internal val lambda1739420578: @Composable RowScope.() -> Unit = @Composable { AppText(text = "Искать дальше") }

    internal val lambda120671680: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        AppText("Поделиться")
    }
}
