package com.zenmerex.app.ui.people

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.ui.chat.DictationDraft
import java.io.File
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.chat.Dictator
import com.zenmerex.app.ui.chat.LocalChatRegistry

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

/**
 * Attaches [screen] to the shared dictation for [sid] while it is composed; when the last
 * screen leaves, the dictator is sent to the background. Returns null without a registry or prefs.
 */
@Composable
fun rememberPeopleDictation(
    client: HappierClient,
    prefs: AppPrefs?,
    sid: String,
    screen: PeopleDictation.Screen,
): Dictator? {
    val registry = LocalChatRegistry.current
    if (registry == null || prefs == null) return null
    // The same prefs, client and sid resolve to the shared route, so screens of one draft share
    // it.
    val route = remember(prefs, client, sid) { PeopleDictation.of(PeopleDrafts.of(prefs, client), sid) }
    // Rebuilt only when the registry or route changes; the lambda hands over the route as the
    // dictation target.
    val dictator = remember(registry, route) { registry.dictation(route.key, VoiceTranscriber.WORDS) { route } }

    DisposableEffect(route, dictator, screen) {
        route.attach(screen)
        // Backgrounds the dictator only when the last attached screen leaves, so other screens of
        // the draft keep dictating.
        onDispose { if (route.detach(screen)) dictator.onBackground() }
    }
    return dictator
}
