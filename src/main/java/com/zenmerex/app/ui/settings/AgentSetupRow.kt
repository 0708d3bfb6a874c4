package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.term.TerminalLaunch

/**
 * Строка экрана установки тулзы.
 *
 * [signIn] — команда входа для тулзы, если она есть.
 *
 * [progress] — ход установки, если она идёт.
 *
 * [tooOld] — пометка о том, что версия тулзы слишком старая.
 */
data class AgentSetupRow(
    val tool: AgentTools.Tool,
    val state: State,
    val signIn: TerminalLaunch?,
    val progress: AgentInstall.Progress? = null,
    val tooOld: String? = null,
) {
    /**
     * Declaration order sets ordinal and compareTo, so reordering entries changes any code that
     * compares or indexes states by position.
     */
    enum class State {
        Waiting, Checking, Missing, Installing, SignedOut, Expired, SignedIn, TooOld,
    }
}
