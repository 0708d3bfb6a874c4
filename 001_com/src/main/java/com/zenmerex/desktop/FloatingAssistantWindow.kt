package com.zenmerex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresencePlaces
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.ui.assistants.PresenceLine
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.files.RemoteFiles
import java.awt.Dimension
import java.awt.Frame
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.Timer

class FloatingAssistantWindow(
    private val client: HappierClient,
    registry: ChatRegistry,
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
    private val account: String,
    private val current: () -> Boolean,
    private val unlocked: () -> Boolean,
    private val onOpenChat: (String) -> Unit,
    private val onUnlock: () -> Unit,
    private val onUse: (Boolean) -> Unit,
    onRead: suspend (String, Long) -> Unit = { id, seq -> client.markRead(id, seq) },
    private val onOpenProfile: (String) -> Unit = onOpenChat,
    private val remoteFiles: RemoteFiles? = null,
    private val managed: Boolean = false,
    private val initialKey: String? = null,
    private val onActivate: () -> Unit = {},
    onChoose: ((Assistants.Assistant?) -> Unit)? = null,
) : AutoCloseable {

    // Учётная запись «облака» из client.creds
    private val cloudAccount = FloatingCloudIdentity.accountOf(client.creds)
    // onSubscribe subscribes only while presenting is allowed, the app is unlocked and the window
    // is not disposed, and returns whether it did. currentChat applies the same guard plus
    // current().
    val state = FloatingAssistantState(
        client = client,
        registry = registry,
        prefs = desktopPrefs,
        account = account,
        onSubscribe = { chat ->
            val accepted = canPresent() && unlocked() && !disposed
            if (accepted) subscribeToChat(chat)
            accepted
        },
        hostPrefs = prefs,
        initialKey = initialKey,
        currentChat = { current() && unlocked() && !disposed },
        onChoose = onChoose,
    )

    private var disposed = false
    private var focused by mutableStateOf(false)
    private var inputCounter by mutableStateOf<InputCounterSnapshot?>(null)
    private var typing by mutableStateOf<Long?>(null)
    private var facePresented by mutableStateOf(false)         // лицо фактически на экране
    private var buttonsAbove by mutableStateOf(false)          // подсказки показаны сверху
    private var previousHidden = true                          // предыдущий кадр скрыт
    private var dragPointer: java.awt.Point? = null
    private val dragHold = FloatingDragHold()
    private var resizeEdge = 0                                // зажатый край ресайза
    private var pair: FloatingAssistantPlacement.PairBounds? = null // лицо и подсказки вместе
    private var desiredPoint: Point? = null                    // куда хотим при следующем появлении
    private val place = PresencePlaces.floating(account, initialKey)
    private var placeRead = false
    private var shownLayout by mutableStateOf(PresenceLayout.Face)
    private var restLayout by mutableStateOf(PresenceLayout.Face)   // вид лица в покое
    private var buttonsBefore by mutableStateOf(false)
    private var line by mutableStateOf<PresenceLine?>(null)
    private var lineUntil = 0L                                 // когда убрать реплику (мс)
    private var unfolded: Any? = null
    private var dockedBy: Rectangle? = null
    private var dockedAt = 0
    private var docked: Boolean by mutableStateOf(false)  // лицо ушло на край
    private var news: String? = null                           // непрочитанное, пока свёрнут
    private var vertical by mutableStateOf(false)        // лицо сидит у левого/правого края (иначе — у нижнего)
    private var named by mutableStateOf(false)           // рядом с лицом написано имя ассистента
    private var arrangedBox: Dimension? = null                 // размер подсказок, под который уже подвинулись
    private var talkingNow = false                   // ассистент сейчас говорит
    private var placedOn = emptyMap<Rectangle, String>()
    // The face is made not focusable, and the card is focusable, so typing goes to the card.
    private val face: ComposeWindow = makeWindow("Помощник ZenmeRex", focusable = false)
    private val card: ComposeWindow =
        makeWindow("Спросите или поручите · ZenmeRex", focusable = true)
    private var bubble: ComposeWindow? = null
    private var bubbleText by mutableStateOf<String?>(null)
    private var bubbleTitle by mutableStateOf<String?>(null)
    private var bubbleHeight = 44                              // последняя посчитанная высота подсказки
    private var bubbleUntil = 0L                               // когда можно убрать
    private var bubbleLocal = false
    private var bubbleQuietable = false
    private var bubblePomodoro = false
    private var pomodoro by mutableStateOf<Long?>(null)
    private var localHint: FloatingLocalHint? = null
    private var talkWord: String? = null
    private val readySignals = FloatingReadySignals()
    private var managedAreas: List<Rectangle>? = null
    // Refresh polls every 500 ms. A managed window gets no timer, so here refresh runs only from
    // init and from closing the card.
    private val timer = if (managed) null else Timer(500) { refresh() }
    private var faceMenu: ComposeWindow? = null

    init {
        face.addComponentListener(object : ComponentAdapter() {
            override fun componentHidden(e: ComponentEvent) {
                // Playback is stopped only when visibility actually turns off, so a repeated hide
                // does not stop it again.
                if (state.avatarVisible) {
                    state.avatarVisible = false
                    state.avatarPlayback.stop()
                }
            }

            override fun componentShown(e: ComponentEvent) {
                // A shown but iconified face still counts as not visible.
                state.avatarVisible = canPresent() && (face.extendedState and Frame.ICONIFIED) == 0
            }
        })
        // Minimising or restoring fires no componentHidden or componentShown, so visibility is
        // recomputed here from the iconified bit. Playback stops whenever the face is not visible.
        face.addWindowStateListener {
            state.avatarVisible = canPresent() && face.isShowing && (face.extendedState and Frame.ICONIFIED) == 0
            if (!state.avatarVisible) {
                state.avatarPlayback.stop()
            }
        }
        face.setContent { faceContent(this) }
        card.setContent { cardContent(this, onRead) }
        // Focus changes tell ForegroundChat to recheck what is in the foreground. onActivate runs
        // only when focus is gained.
        card.addWindowFocusListener(object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) {
                focused = true
                onActivate()
                ForegroundChat.visibilityChanged()
            }

            override fun windowLostFocus(e: WindowEvent) {
                focused = false
                ForegroundChat.visibilityChanged()
            }
        })
        card.addWindowListener(object : WindowAdapter() {
            // Closing the card collapses the state and refreshes immediately instead of waiting
            // for the timer.
            override fun windowClosing(e: WindowEvent) {
                state.collapse()
                refresh()
            }
        })
        // First layout happens at once, not on the first timer tick 500 ms later.
        refresh()
        timer?.start()
    }

    private var faceMenuSize = Dimension(280, 360)             // последний размер меню
    private var faceMenuOpened by mutableStateOf(0)
    private var laidScale = getScale()

    // The layout counts as arranged when it is not the plain face, or while the assistant is
    // talking.
    private fun arranged(): Boolean {
        return shownLayout != PresenceLayout.Face || talkingNow
    }

    companion object {
        const val DOCKED = 0.575f
    }
}
