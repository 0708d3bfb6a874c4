/*
 * Fixed dp widths for chat layouts. bubble returns 560 dp when `mine`, else 760 dp.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object MessageWidths {
    val Outgoing = 560.dp
    val Incoming = 760.dp
    val Card = 560.dp
    val StandaloneQuote = 420.dp

    fun bubble(mine: Boolean): Dp = if (mine) Outgoing else Incoming
}
