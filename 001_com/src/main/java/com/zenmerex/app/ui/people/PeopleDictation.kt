package com.zenmerex.app.ui.people

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.ui.chat.DictationDraft
import java.io.File

/**
 * Dictation target for one People draft. Edits go to the stored draft and to every attached
 * screen; reading, sending and speaking go to the most recently attached screen.
 */
class PeopleDictation private constructor(
    private val store: PeopleDrafts,
    private val sid: String,
) : DictationDraft {
    class Screen {
        var field: () -> TextFieldValue? = { null }
        var put: (TextFieldValue) -> Unit = {}
        var send: () -> Unit = {}
        var say: (String) -> Unit = {}
    }

    private val screens = mutableListOf<Screen>()
    override val key: String get() = store.keyOf(sid)
    /**
     * Prefers the newest screen's live field, which keeps its selection; without a screen, or when
     * it gives null, the stored text is used with the cursor at its end.
     */
    override val value: TextFieldValue get() = screens.lastOrNull()?.field?.invoke()
        ?: store.get(sid).text.let { TextFieldValue(it, TextRange(it.length)) }

    override fun put(v: TextFieldValue) {
        // Only the text is stored, so the selection lives just in the screens; storing first keeps
        // the edit when no screen is attached.
        store.update(sid) { it.copy(text = v.text) }
        screens.forEach { it.put(v) }
    }

    override fun stored(text: String): String = store.stored(sid, text)

    override fun send() { screens.lastOrNull()?.send?.invoke() }

    override fun say(message: String) { screens.lastOrNull()?.say?.invoke(message) }

    internal fun attach(screen: Screen) { screens.add(screen) }

    internal fun detach(screen: Screen): Boolean {
        screens.remove(screen)
        // True tells the caller that no screen is left.
        return screens.isEmpty()
    }

    companion object {
        /**
         * One instance per store and draft id, so every screen of the same draft shares one screen
         * list.
         */
        private val drafts = HashMap<Pair<PeopleDrafts, String>, PeopleDictation>()

        internal fun of(store: PeopleDrafts, sid: String): PeopleDictation =
            drafts.getOrPut(store to sid) { PeopleDictation(store, sid) }
    }
}
