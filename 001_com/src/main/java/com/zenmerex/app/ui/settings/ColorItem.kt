/*
 * Draws entry i of the palette list as a PaletteCard: it is marked selected when its id equals
 * selected, disabled while the theme choice is dynamic, and a click stores that id as the palette.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ThemeChoice

internal class ColorItem(
    private val items: List<Triple<String, String, AppTokens>>,
    private val selected: String,
    private val choice: ThemeChoice,
    private val prefs: AppPrefs,
    private val dark: Boolean
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, i: Int) {
            val (id, name, c) = items[i]
            PaletteCard(
                name = name,
                c = c,
                selected = id == selected,
                enabled = !choice.dynamic,
                onClick = remember(prefs, dark, id) {
                    {
                        // The dark flag picks whether darkId or lightId changes; copy keeps the
                        // other palette id as it was.
                        prefs.editChoice { if (dark) it.copy(darkId = id) else it.copy(lightId = id) }
                    }
                },
            )
        }
}
