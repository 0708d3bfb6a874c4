package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.theme.LocalAppTokens

private val HERO_SHAPE = RoundedCornerShape(30.dp)

/**
 * The bottom-start corner is 6dp; the other three are 20dp.
 */
private val BUBBLE = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)

private val WAVE = floatArrayOf(.30f,.55f,.90f,.45f,1f,.70f,.35f,.80f,1f,.60f,.30f,.75f,.95f,.50f,.35f,.65f,.90f,.45f,.30f,.60f,.85f,.40f)

@Composable
fun AssistantOverview(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    state: AssistantSettingsState,
    online: Boolean,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    onRestart: () -> Unit,
) {
    AssistantMain(client, a, prefs, controller, state, online, onPage, onAvatar) {
        AssistantOverviewBody(client, a, state, onPage, onRestart, this)
    }
}

/** Шапка обзора: карточка ассистента с последним ответом. */
@Composable
fun AssistantHero(client: HappierClient, a: Assistants.Assistant, prefs: AppPrefs, onEdit: (() -> Unit)?) {
    val machines by client.machines.collectAsState()
    val sessions by client.sessions.collectAsState()
    // Falls back to the assistant's own session copy until the client has synced it.
    val s = sessions[a.session.id] ?: a.session
    val m = machines[s.machineId]
    val online = m?.active ?: false
    // An unknown machine counts as offline; the host then comes from the session.
    val host = m?.host ?: s.host
    val glow = Color(AssistantAvatars.color(a.name, a.avatar))
    val card = cardColor(); val dark = LocalAppTokens.current?.dark ?: false

    val previews = client.assistantPreviews
    // Зерно ответа — синхронно из живого кеша.
    val lastState = produceState(previews.cachedAnswer(s.id), s.id, s.seq, s.updatedAt) {
        previews.followAnswer(s.id, s.seq, s.updatedAt).collect {
            value = it
        }
    }
    // prefs.version only serves as a change signal. Keying remember on it and the session id
    // re-reads autoSpeak after any pref change, not just on recomposition.
    val speaks = prefs.version.collectAsState().let { remember(s.id, it.value) { prefs.autoSpeak(s.id) } }

    CardSurface(Modifier.fillMaxWidth().padding(top = 10.dp), HERO_SHAPE) {
        AssistantHeroBody(card, glow, dark, onEdit, a, host, online, lastState, speaks, s)
    }
}
