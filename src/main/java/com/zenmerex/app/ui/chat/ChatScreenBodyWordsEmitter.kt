/*
 * Collects lists of words and offers each list in a long snackbar. SttHints builds the snackbar
 * text, and the action adds the words. If the user taps the action, the whole list goes to the
 * controller's vocabulary and a second snackbar confirms it.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.zenmerex.app.core.voice.SttHints
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenBodyWordsEmitter(
    private val snackbar: SnackbarHostState,
    private val controller: ChatController
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        val result = snackbar.showSnackbar(
            message = SttHints.offerText(value),
            actionLabel = "Добавить",
            duration = SnackbarDuration.Long
        )
        if (result == SnackbarResult.ActionPerformed) {
            controller.addToVocabulary(value)
            // The message quotes the word when the list has exactly one item. Any other size,
            // including an empty list, gets the general plural message.
            snackbar.showSnackbar(
                if (value.size == 1) "«${value[0]}» теперь в словаре"
                else "Слова добавлены в словарь"
            )
        }
    }
}
