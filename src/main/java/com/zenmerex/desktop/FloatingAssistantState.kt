package com.zenmerex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceAttention
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.notify.categoryNotify
import com.zenmerex.app.ui.assistants.AvatarPlayback
import com.zenmerex.app.ui.assistants.avatarNow
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.Dictation
import com.zenmerex.app.ui.chat.LiveTalks
import kotlinx.coroutines.flow.StateFlow

/**
 * All user-visible floating bubble state.
 */
class FloatingAssistantState(
    val client: HappierClient,
    private val registry: ChatRegistry,
    private val prefs: DesktopPrefs,
    private val account: String,
    private val canCompose: (ChatController) -> Boolean = { true },
    appPrefs: AppPrefs? = null,
    initialKey: String? = null,
    private val onChoose: ((Assistants.Assistant) -> Unit)? = null,
    avatarClock: () -> Long = ::avatarNow,
    /** Whether this surface belongs to the account the app currently shows. */
    private val current: () -> Boolean = { true },
) {
    val desktopPrefs: DesktopPrefs get() = prefs

    /** The account id the avatars on this surface are keyed by. */
    val avatarAccount = Accounts.idOf(client.creds)

    /** The one clock every face on the surface reads. */
    val avatarPlayback = AvatarPlayback(avatarClock)

    /** Whether the avatar is currently shown. */
    var avatarVisible by mutableStateOf(false)

    /** The controller whose dictation this surface started. */
    private var capture by mutableStateOf<ChatController?>(null)
    var notice by mutableStateOf<String?>(null)
        private set
    var settingsAsked by mutableStateOf(false)
    /** Focuses the card's composer when the card opens. */
    val composerFocusRequester = FocusRequester()
    internal val appPrefs: AppPrefs? = appPrefs
    private var walkie = false
    val requestSpeech = appPrefs?.let { display ->
        FloatingRequestSpeech(
            client,
            display,
            {
                // Request speech plays only when this surface is current, open or armed by a
                // voiced walkie release, Assistants previews are allowed, and the floating window
                // is not hidden.
                current() && (expanded || walkie) &&
                    display.categoryNotify(NotifyCategory.Assistants).preview &&
                    !FloatingAssistantWindows.hidden(prefs)
            },
            { notice = it },
        )
    }

    /** Avatar key of the assistant this bubble summons. Persisted apart from
     *  which assistant is merely open. */
    var primaryKey by mutableStateOf(initialKey ?: prefs.floatingAssistant(account))
        private set
    /** Which assistant session is shown. Null is the primary; non-null is
     *  temporary and clears on collapse. */
    var previewId by mutableStateOf<String?>(null)
        private set
    var expanded by mutableStateOf(false)
        private set
    var listOpen by mutableStateOf(false)
        private set

    /** The registry's speaker state, for the avatar. */
    val avatarSpeaker: StateFlow<Speaker.State>? get() = registry.speakerState
    /** The registry's live talks. */
    val talks: LiveTalks get() = registry.talks

    /** Session a guest talk runs on, if any. */
    var guestTalk by mutableStateOf<String?>(null)
    /** The call this surface may ring for. */
    var call by mutableStateOf<PresenceCall?>(null)
    fun guest(): Assistants.Assistant? = guestTalk?.let { id -> assistants().firstOrNull { it.session.id == id } }
    /** Session a talk on this surface runs in: the guest's, else the primary's. */
    fun talkSessionId(): String? = guestTalk ?: primary()?.session?.id
    /** Whether the live talk runs in [talkSessionId]. */
    fun talking(): Boolean = talks.current.value?.sessionId?.let { it == talkSessionId() } ?: false
    // A call rings here only while it is still the globally incoming one.
    fun ringing(): PresenceCall? = call?.takeIf { it == LiveTalks.incoming.value }
    /** A ringing call takes the layout unless a talk already runs here. */
    fun shownLayout(rest: PresenceLayout): PresenceLayout = if (!talking() && ringing() != null) PresenceLayout.Comm else rest

    /** Answers the call; the talk starts here only when this surface is current. */
    fun answer(call: PresenceCall) {
        // The call is always handed to LiveTalks, but the talk starts only on the current surface.
        LiveTalks.later(call)
        if (current()) registry.forSurface(call.sessionId).startTalk()
    }

    /** Starts push-to-talk dictation for the primary; true when recording began. */
    fun holdToSpeak(): Boolean {
        // Push-to-talk is refused on a non-current surface, while a recording is already pinned,
        // or while any live talk runs.
        if (!current() || recipientPinned() || talks.current.value != null) return false
        // Cleared so request speech falls back to the expanded-only gate until a voiced release
        // arms it again.
        walkie = false
        val c = primary()?.session?.id?.let(registry::forSurface) ?: return false
        if (!canCompose(c) || !c.canRecord()) return false
        requestSpeech?.cancel()
        c.stopSpeaking()
        c.sessionId.value?.let(registry::startSurfaceDictation)
        // Starting dictation may not reach Recording, so the state is checked afterwards rather
        // than assumed.
        if (c.dictation.value !is Dictation.Recording) return false
        capture = c
        return true
    }

    fun letGo(voiced: Boolean) {
        // Captured before finishRecording, which clears capture.
        val c = capture ?: return
        finishRecording(true)
        if (voiced) {
            // Lets request speech play for this controller even while the bubble stays collapsed.
            walkie = true
            requestSpeech?.arm(c)
        }
    }

    /** The controller this surface currently holds as recipient. */
    private var bound by mutableStateOf<ChatController?>(null)
    /** A token tying the registry's recipient hold to this surface. */
    private val surface = Any()

    fun dictation(): StateFlow<Dictation>? = (capture ?: bound)?.dictation

    // A surface-started capture takes precedence over the bound recipient.
    private fun recipientPinned(): Boolean = (capture ?: bound)?.dictation?.value is Dictation.Recording

    fun recording(): Boolean = recipientPinned()

    fun explain(text: String) { notice = text }

    private fun maySwitch(): Boolean {
        // While recording, every switch is refused so the recording stays with its recipient.
        if (!recipientPinned()) return true
        notice = "Сначала завершите или отмените запись. Она останется у текущего получателя."
        return false
    }

    fun assistants(): List<Assistants.Assistant> =
        Assistants.list(client.sessions.value.values, client.accountSettings.value)

    /** The avatar keys shown on screen. */
    fun selectedKeys(): Set<String> = FloatingAvatarSelection.resolve(
        assistants().map { Assistants.avatarKey(it.session.machineId, it.slug) },
        prefs.floatingSelected(account),
        prefs.floatingAssistant(account),
    ).toSet()

    fun setOnScreen(key: String, on: Boolean) {
        val now = selectedKeys()
        // Toggling works on the resolved set, so the shown defaults become an explicit stored
        // selection.
        prefs.setFloatingSelected(account, (if (on) now + key else now - key).toList())
    }
    fun primary(): Assistants.Assistant? =
        assistants().firstOrNull { Assistants.avatarKey(it.session) == primaryKey }
    fun target(): Assistants.Assistant? =
        previewId?.let { id -> assistants().firstOrNull { it.session.id == id } } ?: primary()
    fun controller(): ChatController? =
        if (current()) target()?.session?.id?.let(registry::forSurface) else null

    /** Which session this bubble shows — null when no card of it is on screen. */
    fun visibleSessionId(cardShown: Boolean): String? =
        if (cardShown && current() && expanded && !listOpen) target()?.session?.id else null

    fun open() {
        if (!current()) return
        expanded = true
        // With nothing to show, open straight into the list.
        if (target() == null) listOpen = true
        bind()
    }

    fun choose(a: Assistants.Assistant) {
        if (!current() || !maySwitch()) return
        // Ignore assistants whose session has left the list since it was drawn.
        if (assistants().none { it.session.id == a.session.id }) return
        // When a chooser is supplied, the choice is handed off and this surface's primary stays
        // unchanged.
        if (onChoose != null) {
            collapse()
            onChoose.invoke(a)
            return
        }
        // Pausing first releases the old hold and cancels request speech before the target
        // changes.
        pause()
        primaryKey = Assistants.avatarKey(a.session)
        prefs.setFloatingAssistant(account, primaryKey)
        previewId = null
        listOpen = false
        expanded = true
        bind()
    }

    fun preview(a: Assistants.Assistant) {
        if (!current() || !maySwitch()) return
        if (assistants().none { it.session.id == a.session.id }) return
        pause()
        previewId = a.session.id
        listOpen = false
        expanded = true
        bind()
    }

    fun back() {
        if (!maySwitch()) return
        pause()
        previewId = null
        listOpen = false
        bind()
    }

    fun showList() {
        if (!current() || !maySwitch()) return
        pause()
        listOpen = true
        expanded = true
    }

    fun startPrimaryMic() {
        // Only return to the primary when nothing is recording. Otherwise startMic just stops the
        // running recording.
        if (!recipientPinned()) back()
        startMic()
    }

    /** One explicit press/click toggles dictation for the visible target. */
    fun startMic() {
        if (!current() || !expanded) return
        notice = null
        val active = (capture ?: bound)?.takeIf { it.dictation.value is Dictation.Recording }
        // A second press stops the recording without sending it.
        if (active != null) {
            active.finishDictation(false)
            capture = null
            return
        }
        // Drop any capture whose recording has already ended.
        capture = null
        if (listOpen) {
            notice = "Сначала выберите ассистента для записи."
            return
        }
        val c = controller()
        if (c == null) {
            notice = "Нет доступного ассистента. Выберите помощника из списка."
            return
        }
        if (!canCompose(c)) {
            notice = "Продолжите черновик в основном чате: его вложения скрыты настройками уведомлений."
            return
        }
        if (!c.canRecord()) {
            notice = "Дождитесь завершения распознавания или отмените его в карточке."
            return
        }
        requestSpeech?.cancel()
        c.stopSpeaking(); c.sessionId.value?.let(registry::startSurfaceDictation)
        if (c.dictation.value is Dictation.Recording) capture = c
        else
            notice = "Микрофон не начал запись. Проверьте подключение и разрешение на микрофон."
    }
    fun finishRecording(send: Boolean) {
        val active = (capture ?: bound)?.takeIf { it.dictation.value is Dictation.Recording } ?: return
        active.finishDictation(send)
        capture = null
    }
    fun collapse() {
        pause()
        expanded = false
        listOpen = false
        previewId = null
    }
    fun hide() {
        collapse()
        prefs.hideFloating()
    }

    fun pause() {
        requestSpeech?.cancel()
        // The captured controller is told it went to the background before it is forgotten.
        capture?.onBackground(); capture = null
        bound = null
        // The hold is released by this surface's token, so other surfaces' holds stay.
        registry.releaseRecipient(surface)
    }

    fun bind() {
        // No recipient is held while collapsed or while the list is showing, so the list never
        // pins a session.
        if (!expanded || listOpen) return pause()
        val c = controller() ?: run {
            pause()
            return
        }
        // Only a controller that may compose gets bound.
        if (!canCompose(c)) return pause()
        // Rebind only when the controller changes. The pause first drops the old recipient hold,
        // so at most one hold per surface token exists. The controller's session id is expected to
        // be set here.
        if (bound !== c) {
            pause()
            bound = c
            registry.retainRecipient(surface, c.sessionId.value!!)
        }
    }

    // Teardown order is avatar first, then pause, then close the request speech.
    fun dispose() {
        avatarVisible = false
        avatarPlayback.stop()
        pause()
        // Only dispose closes the request speech; pause merely cancels it.
        requestSpeech?.close()
    }

    /** Ids of the sessions carrying an attention mark. */
    fun attentionIds(): Set<String> = attention().keys

    /** The attention mark of each session, for pane and bubble. */
    fun attention(): Map<String, PresenceAttention> = PresenceAttention.of(
        assistants(),
        client.sessions.value,
        client.inbox.items.value,
        client.unreadCounter.counts.value,
        NotifyPolicy.of(client.accountSettings.value),
        System.currentTimeMillis(),
    )
}
