package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.PresenceLine

@Composable
fun TalkBubble(
    talk: Talk,
    name: String,
    avatar: String?,
    seen: String?,
    prefs: AppPrefs,
    onOpen: () -> Unit,
    onEnd: () -> Unit,
    whole: WholeScreen? = null,
    onRetry: (() -> Unit)? = null,
) {
    // Содержимое пузыря рисуется внутри общего контейнера FloatingUnit.
    FloatingUnit(prefs) { mod, layout, profile, intro ->
        TalkBubbleContent(
            talk = talk, name = name, avatar = avatar, seen = seen,
            onOpen = onOpen, onEnd = onEnd, whole = whole, prefs = prefs,
            onRetry = onRetry, modifier = mod, layout = layout, profile = profile,
            intro = intro,
        )
    }
}

/**
 * Строка присутствия для фазы «недоступно»: текст причины и кнопки действий.
 * Возвращает null, если сеанс не в фазе [MachineTalk.Phase.Unavailable].
 */
@Composable
fun rememberUnavailableLine(talk: Talk, onRetry: (() -> Unit)?, onEnd: () -> Unit): PresenceLine? {
    // Every state read and rememberUpdatedState call sits above the early return, so the
    // remembered slots stay the same whatever the phase.
    val phase = talk.phase.collectAsState()
    val words = talk.unavailable.collectAsState()
    val notice = talk.notice.collectAsState()
    val remedy = talk.remedy.collectAsState()
    // Колбэки держим через rememberUpdatedState, чтобы кнопки вызывали свежие версии.
    val retryNow = rememberUpdatedState(onRetry)
    val endNow = rememberUpdatedState(onEnd)
    if (phase.value != MachineTalk.Phase.Unavailable) return null
    // Средство предлагаем, только если есть повтор; без него кнопки «Включить» нет.
    val r = remedy.value?.takeIf { retryNow.value != null }
    val actions: List<Pair<String, () -> Unit>> = run {
        when {
            r == null -> listOf(
                "Понятно" to { endNow.value() },
            )
            // While the remedy is busy, only dismissal is offered, so a second attempt cannot
            // start.
            r.busy -> listOf(
                "Не сейчас" to { endNow.value() },
            )
            else -> listOf(
                (if (r.tried) "Ещё раз" else "Включить") to {
                    // Retry runs through applyRemedy, and the button reads retryNow when clicked,
                    // so a callback swapped after composition is still used.
                    talk.applyRemedy { retryNow.value?.invoke() }
                },
                "Не сейчас" to { endNow.value() },
            )
        }
    }
    // Text falls back in order: the notice (only when the remedy is busy or tried), then the
    // unavailable words, then the notice, then a fixed message.
    return PresenceLine(
        avatar = null,
        // Пока средство занято или уже пробовалось, первым идёт уведомление сеанса.
        text = (if (r != null && (r.busy || r.tried)) notice.value else null)
            ?: words.value
            ?: notice.value
            ?: MachineTalk.unavailable(null, "компьютер"),
        actions = actions,
    )
}

@Composable
fun FloatingUnit(
    prefs: AppPrefs,
    content: @Composable (Modifier, PresenceLayout, Boolean, Boolean) -> Unit,
) {
    // Контейнер на весь экран с учётом системных отступов.
    val pane = Modifier.fillMaxSize().safeDrawingPadding()
    BoxWithConstraints(pane.padding(8.dp)) {
        FloatingBoxContent(prefs = prefs, content = content)
    }
}

@Composable
private fun BoxWithConstraintsScope.FloatingBoxContent(
    prefs: AppPrefs,
    content: @Composable (Modifier, PresenceLayout, Boolean, Boolean) -> Unit,
) {
    val modifier = Modifier
    // Recomputed only when a different prefs instance arrives; sunMode always forces false.
    val propen = remember(prefs) { !prefs.sunMode && prefs.readProfile().defaultCollapsed }
    // Layout is always FullScreen, and the last flag is always false.
    content(modifier, PresenceLayout.FullScreen, propen, false)
}
