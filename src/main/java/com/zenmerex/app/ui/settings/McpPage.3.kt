package com.zenmerex.app.ui.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Modifier helper that scrolls its element into view when the selected flag is set.
@Composable
fun Modifier.inSight(selected: Boolean): Modifier {
    // Remembered so the effect and the attached modifier share one requester.
    val requester = remember { BringIntoViewRequester() }
    // Keyed on Unit, so it scrolls once each time selected turns true, not on every recomposition.
    if (selected) LaunchedEffect(Unit) { requester.bringIntoView() }
    return bringIntoViewRequester(requester)
}
