/*
 * Compose UI tests for two shared controls, each rendered alone with runComposeUiTest while its
 * callbacks write into local variables that are checked at the end. The confirmation sheet's
 * button must stay disabled until the typed text matches the phrase. The segmented control must
 * call onSelect only for a tap that changes the selected value.
 */
package com.zenmerex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class KitTest {
    @Test
    fun confirmByTypingAcceptsOnlyThePhrase() = runComposeUiTest {
        // Counts onConfirm calls, so the last assert can show the button fired exactly once.
        var confirmed = 0
        setContent {
            ConfirmByTypingSheet(
                title = "Удалить навсегда?", warning = "Отменить нельзя.", phrase = "да, удалить",
                confirmLabel = "Удалить", onConfirm = { confirmed++ }, onCancel = {},
            )
        }
        onNodeWithText("Удалить").assertIsNotEnabled()
        // One letter short of the phrase, so the button must still be disabled.
        onNode(hasSetTextAction()).performTextInput("да, удалит")
        onNodeWithText("Удалить").assertIsNotEnabled()
        // Case and extra spaces do not matter.
        onNode(hasSetTextAction()).performTextReplacement("  Да,   удалить ")
        onNodeWithText("Удалить").assertIsEnabled().performClick()
        assertEquals(1, confirmed)
    }

    @Test
    fun segmentedControlReportsOnlyANewChoice() = runComposeUiTest {
        val picked = mutableListOf<Int>()
        setContent { SegmentedControl(listOf(1 to "Сеткой", 2 to "Строками"), selected = 1, onSelect = { picked += it }) }
        onNodeWithText("Строками").performClick()
        // selected stays 1 because nothing updates it, so this tap re-picks the current value and
        // must not reach onSelect; only the earlier tap on value 2 is recorded.
        onNodeWithText("Сеткой").performClick()
        assertEquals(listOf(2), picked)
    }
}
