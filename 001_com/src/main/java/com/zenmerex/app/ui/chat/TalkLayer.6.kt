package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.zenmerex.app.AppPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Shows a short hint on how to interrupt speech while [speaking], up to a limited number of times
 * counted in [prefs]. The hint waits until [free] is true and disappears after a few seconds.
 */
@Composable
fun rememberInterruptHint(speaking: Boolean, prefs: AppPrefs?, free: Boolean = true): String? {
	// Always the latest value of [free], read from inside the producer.
	val room = rememberUpdatedState(free)

	// Keyed on speaking and prefs, so a change cancels this producer and the hint disappears.
	return produceState<String?>(null, speaking, prefs) {
		value = null
		// At most two showings in total, counted in prefs.
		if (!speaking || prefs == null || prefs.talkInterruptHints() >= 2) return@produceState

		// Wait until there is room to show the hint.
		snapshotFlow { room.value }.first { it }
		// Counted before showing, so a hint cut short still uses up a showing.
		prefs.countTalkInterruptHint()
		value = "Нажмите на лицо, чтобы перебить"
		delay(4_000)
		value = null
	}.value
}
