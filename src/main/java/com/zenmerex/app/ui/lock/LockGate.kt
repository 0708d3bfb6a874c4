/*
 * Keeps the app's content behind a lock screen that follows the locked state flow of an AppLock.
 * LockGate collects that state and shows LockScreen in place of content, while a loop keyed on the
 * lock calls tick every ten seconds, locked or not. LockScreen clears focus and the keyboard and
 * waits until the window is shown. Then it starts one unlock attempt, and further attempts come
 * from the lock's askAgain flow or the action button. Each attempt runs lock.unlock around
 * check.confirm in the screen's coroutine scope, and only a refusal writes to the message state.
 */
package com.zenmerex.app.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.lock.UserCheck
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.EmptyState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wraps [content] and, while [lock] is locked, draws [LockScreen] in its
 * place.
 *
 * [isShown] tells whether the window is in front of the user; the unlock
 * prompt waits for it.
 */
@Composable
fun LockGate(
    lock: AppLock,
    check: UserCheck,
    isShown: () -> Boolean = { true },
    onBack: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val locked by lock.locked.collectAsState()
    // Reading locked as state makes this recompose on every emission, and content leaves
    // composition while locked, so its remembered state is dropped.
    if (locked) LockScreen(lock, check, isShown, onBack) else content()
    // Ticks the lock every ten seconds.
    LaunchedEffect(lock) {
        // Keyed on lock, the loop survives switches between locked and unlocked and restarts with
        // a fresh wait only when a different lock instance is passed.
        while (true) {
            delay(10_000)
            lock.tick()
        }
    }
}

@Composable
private fun LockScreen(
    lock: AppLock,
    check: UserCheck,
    isShown: () -> Boolean,
    onBack: () -> Unit,
) {
    // This scope belongs to LockScreen, so attempts still running are cancelled once the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Message shown after a refused check.
    val said = remember { mutableStateOf<String?>(null) }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Keyed on Unit, this runs once each time the lock screen enters composition, so every new
    // lock gets one automatic prompt.
    LaunchedEffect(Unit) {
        // Nothing from what was in front of you remains: no open keyboard, no focused field.
        focus.clearFocus(force = true)
        keyboard?.hide()
        AppLog.i("AppLock", "locked: ${lock.reason}")
        // Waits until the window is shown before prompting.
        while (!isShown()) delay(300)
        askUnlock(scope, lock, check, said)
    }

    // Asks again whenever the lock requests it.
    LaunchedEffect(Unit) {
        lock.askAgain.collect { askUnlock(scope, lock, check, said) }
    }

    // Back is handed to the caller's onBack.
    BackHandler { onBack() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            // Opaque, so nothing underneath shows through.
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // The text falls back from the refusal message to the name from check.method() to a
        // generic prompt; said is never cleared, so a refusal text stays until the screen leaves
        // composition.
        EmptyState(
            icon = Icons.Outlined.Lock,
            title = "ZenmeRex заблокирован",
            text = said.value
                ?: check.method()?.let { "Подтвердите, что это вы: $it" }
                ?: "Подтвердите, что это вы",
            modifier = Modifier
                .widthIn(max = 420.dp)
                .padding(24.dp),
            actionLabel = "Разблокировать",
            onAction = { askUnlock(scope, lock, check, said) },
        )
    }
}

private fun askUnlock(
    scope: CoroutineScope,
    lock: AppLock,
    check: UserCheck,
    said: MutableState<String?>,
) {
    // Every call launches its own coroutine, so tapping the button during a running prompt starts
    // another attempt.
    scope.launch {
        when (
            val r = lock.unlock { check.confirm("Подтвердите, что это вы, чтобы открыть ZenmeRex") }
        ) {
            // The screen is not closed here; it goes away only when the locked flow turns false.
            UserCheck.Result.Confirmed -> {
                AppLog.i("AppLock", "unlocked")
            }

            // There is no way to confirm the user here, so they are let in.
            is UserCheck.Result.Unavailable -> {
                AppLog.w("AppLock", "nothing to confirm with here, let in: ${r.text}")
            }

            is UserCheck.Result.Refused -> {
                said.value = r.text
            }

            // A Busy result leaves the shown text unchanged.
            UserCheck.Result.Busy -> Unit
        }
    }
}
