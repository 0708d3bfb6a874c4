/*
 * Holds the texts, a size-taking face composable and a chip tone shown for one game entry.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class GoingWords(
    val title: String,
    val who: String,
    val face: @Composable (Dp) -> Unit,
    val status: String,
    val tone: ChipTone,
)
