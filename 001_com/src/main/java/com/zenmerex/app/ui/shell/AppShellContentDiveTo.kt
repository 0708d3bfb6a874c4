/*
 * Packages the shell's dive step as a reusable function value. The constructor captures the chat
 * registry, the sync client and the shell's Compose state holders, and each call forwards them,
 * with the target key and optional position, to appShellContentDiveTo. The holders themselves are
 * captured rather than their values, so every call sees the state as it is at that moment.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry

import kotlinx.serialization.json.JsonObject

/** diveTo as a (key, at) function, bound to the shell state it reads and updates. */
@Suppress("LongParameterList")
internal class AppShellContentDiveTo(
    private val registry: ChatRegistry,
    private val client: HappierClient,
    private val sessions: State<Map<String, SessionInfo>>,
    private val assistantSettings: State<JsonObject?>,
    private val assistantKey: MutableState<String?>,
    private val screen: MutableState<Screen>,
    private val space: MutableState<Space>,
    private val railPlace: MutableState<String>,
    private val askedHere: MutableState<Boolean>,
    private val paneAsk: MutableIntState,
    private val me: State<People.Profile?>,
    private val peopleKey: MutableState<String?>,
    private val currentKey: MutableState<String?>,
    private val chatOpen: MutableState<Boolean>,
    private val returns: SnapshotStateList<Return>,
    private val settingsStart: MutableState<String?>,
    private val tabsFollow: Boolean,
) : (String, Long?) -> Unit {
    /**
     * Arguments are passed in constructor order, with key and at last. Unlike the state holders,
     * tabsFollow is a plain Boolean, so it stays fixed for the life of this instance.
     */
    override fun invoke(key: String, at: Long?) = appShellContentDiveTo(
        registry, client, sessions, assistantSettings, assistantKey, screen, space,
        railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen,
        returns, settingsStart, tabsFollow, key, at,
    )
}
