package com.zenmerex.app.core.voice

import com.zenmerex.app.ui.chat.LiveTalks
import com.zenmerex.app.ui.chat.TalkKeeper
import com.zenmerex.app.ui.chat.WholeScreen
import java.awt.Window
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Desktop [TalkKeeper]: tracks whether a live talk is being held and reports whether the app's
 * windows are out of focus.
 */
class DesktopTalkKeeper : TalkKeeper {
    private val _holding = MutableStateFlow(false)

    /** True between [began] and [ended]. */
    override val holding: StateFlow<Boolean> = _holding

    override fun began(live: LiveTalks.Live): Boolean {
        // Every talk is accepted.
        _holding.value = true
        return true
    }

    override fun ended() {
        _holding.value = false
    }

    /** True when no showing, active window that isn't always-on-top belongs to the app. */
    override fun away(): Boolean = Window.getWindows().none {
        // An active always-on-top window still counts as away.
        it.isShowing && it.isActive && !it.isAlwaysOnTop
    }

    override val wholeScreen: WholeScreen
        get() = DesktopWholeScreen
}
