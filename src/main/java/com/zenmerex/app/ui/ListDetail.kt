package com.zenmerex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The wide-window arrangement for list + detail surfaces: the list on the left,
 * the selected item's detail on the right.
 *
 * - Two columns: the list takes a rail of 36% of the width, clamped to
 *   320–440dp; the detail fills the rest. Both panes are provided by the caller.
 * - Single column (compact): the list alone, with the caller's modifier.
 */
@Composable
fun ListDetail(
    width: Dp,
    modifier: Modifier = Modifier,
    list: @Composable (Modifier) -> Unit,
    detail: @Composable (Modifier) -> Unit,
) {
    // The detail pane is composed only in the two-column branch; compact windows never build it.
    if (twoColumns(width)) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // 36% of the width, held to 320–440dp: 1000dp gives 360dp, 800dp rises to 320dp,
            // 1400dp caps at 440dp.
            val listWidth = (width * 0.36f).coerceIn(320.dp, 440.dp)
            list(Modifier.width(listWidth).fillMaxHeight())
            // Weight 1 takes whatever width the fixed list rail leaves.
            detail(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        list(modifier)
    }
}
