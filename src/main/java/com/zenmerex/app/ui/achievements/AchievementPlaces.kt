package com.zenmerex.app.ui.achievements

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Медаль «Ачивок», крупный размер. */
@Composable
private fun PlacesMedalLarge() {
    AchievementsMedal(34.dp)
}

/** Медаль «Ачивок», малый размер. */
@Composable
private fun PlacesMedalSmall() {
    // The small variant is the large one minus 2 dp; the two differ only in size.
    AchievementsMedal(32.dp)
}
