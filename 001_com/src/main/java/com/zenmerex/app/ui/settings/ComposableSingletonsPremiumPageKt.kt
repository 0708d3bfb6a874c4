/*
 * Holds ready-made composable lambdas for a premium settings page. Two of them run inside a
 * ColumnScope and turn PREMIUM_PERKS or PREMIUM_MAYBE into item rows. Each list puts a divider
 * before every row except the first. The third lambda shows a single emphasized tag.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.QuietTag
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.theme.LocalExtraColors

object ComposableSingletonsPremiumPageKt {
    /**
     * For a list of three perks this draws two dividers, and an empty list draws nothing.
     */
    internal val lambda_100273112: @Composable ColumnScope.() -> Unit = {
        PREMIUM_PERKS.forEachIndexed { index, p ->
            if (index > 0) RowDivider(indent = true)
            ItemRow(
                title = p.title,
                icon = p.icon,
                hue = p.hue,
                extra = {
                    Spacer(Modifier.width(12.dp))
                    if (p.ready) {
                        QuietTag(text = "Доступно", tint = LocalExtraColors.current.success, icon = Icons.Outlined.Check)
                    } else {
                        QuietTag("Скоро")
                    }
                },
            )
        }
    }

    internal val lambda_820151917: @Composable ColumnScope.() -> Unit = {
        PREMIUM_MAYBE.forEachIndexed { index, p ->
            if (index > 0) RowDivider(indent = true)
            // Perks that are not planned yet are shown dimmed
            Box(Modifier.alpha(0.6f)) {
                // The 0.6 alpha on the wrapping Box dims the title and icon together, and these
                // rows get no tag.
                ItemRow(
                    title = p.title,
                    icon = p.icon,
                    hue = p.hue,
                )
            }
        }
    }

    /**
     * Sets strong to true; it has no list.
     */
    internal val lambda_1764989109: @Composable () -> Unit = { QuietTag("Скоро", strong = true) }
}
