package com.zenmerex.app.core.voice

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient

/** The vocabulary that helps speech recognition: the user's word list and the names they use. */
object SttHints {

    /** The terms of a vocabulary list written with commas, semicolons or line breaks. */
    fun terms(list: String): List<String> =
        list.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }

    /** The prompt for recognition: the vocabulary and the names of people and chats; null when empty. */
    fun prompt(client: HappierClient, prefs: AppPrefs): String? =
        (terms(prefs.sttVocabulary) + client.names.value.values.filter { it.isNotBlank() })
            .distinctBy { it.lowercase() }
            .joinToString(", ")
            .takeIf { it.isNotEmpty() }

    /** The offer to add words the recognition got wrong to the vocabulary. */
    fun offerText(words: List<String>): String =
        if (words.size == 1) "Добавить «${words[0]}» в словарь распознавания?"
        else "Добавить в словарь распознавания: " + words.joinToString(", ") { "«$it»" } + "?"
}
