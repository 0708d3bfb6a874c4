/*
 * Drives an agent's sign-in on a remote machine from the phone. The outer page first asks which
 * account service to use, when AgentSignIn.services lists any, and then hands off to SignInRun.
 * SignInRun builds an AgentSignIn.Session from the machine, agent, profile, service, browser flag
 * and restart round, runs it in a LaunchedEffect and renders whatever phase its state flow
 * reports. A change to any of those inputs, a restart or the browser fallback included, yields a
 * new session. The old run is then cancelled, and the code field, its error and the done callback
 * start fresh.
 */
package com.zenmerex.app.ui.term

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentSignIn
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Signs [agentId] on [machineId] in to its account (or, with [profileId], into that profile)
 * through the computer's own sign-in task: shows the link and code the agent gives, takes a pasted
 * code, and reports the outcome. [onDone] runs once when the sign-in succeeds.
 */
@Composable
fun AgentSignInPage(
    client: HappierClient,
    machineId: String,
    agentId: String,
    title: String,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    profileId: String? = null,
    doneTitle: String? = null,
    doneNote: String? = null,
    onDone: () -> Unit = {},
) {
    // Remembered per agent; an empty list means the agent signs in without picking a service.
    val services = remember(agentId) { AgentSignIn.services(agentId) }
    // An agent with account services signs in to the one picked first; others need no pick.
    var service by remember(agentId) { mutableStateOf<AgentSignIn.Service?>(null) }
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With services and no pick yet, the picker shows. With no services, service stays null
        // and SignInRun signs in to the agent's default.
        if (services.isNotEmpty() && service == null) {
            Hint("Выберите, в какой сервис войти через $title.")
            services.forEach { s -> ActionRow(s.title, onClick = { service = s }) }
            TextButton(onDismiss) { AppText("Отмена") }
        } else {
            SignInRun(client, machineId, agentId, title, service, onDismiss, profileId, doneTitle, doneNote, onDone)
        }
    }
}

/** One sign-in to [service] (or the agent's default), restarted on request. */
@Composable
private fun SignInRun(
    client: HappierClient,
    machineId: String,
    agentId: String,
    title: String,
    service: AgentSignIn.Service?,
    onDismiss: () -> Unit,
    profileId: String?,
    doneTitle: String?,
    doneNote: String?,
    onDone: () -> Unit,
) {
    // Keyed on agentId and part of the session's keys below, so turning on the browser fallback
    // starts a fresh session in browser mode.
    var browser by remember(agentId) { mutableStateOf(false) }
    // Bumped by "Перезапустить вход": every round is a new session on the computer.
    var round by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Any change to these keys builds a new Session. The LaunchedEffect and DisposableEffect below
    // are keyed on it, so the previous run is cancelled and disposed before the new one starts.
    val session = remember(machineId, agentId, profileId, service, browser, round) {
        AgentSignIn.Session(
            AgentInstall.calls(client, machineId), agentId, title,
            profileId = profileId, browser = browser, service = service?.id,
        )
    }
    LaunchedEffect(session) { session.run() }
    // Leaving the page cancels a sign-in still running on the computer.
    DisposableEffect(session) { AgentSignInDisposable(session) }
    val state by session.state.collectAsState()
    // Keyed on session, so a restart or a switch to the browser clears the typed code and any
    // error left from the last round.
    val codeError = remember(session) { mutableStateOf<String?>(null) }
    var code by remember(session) { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A ticking clock for the code's countdown, only while a link waits.
    LaunchedEffect(state.phase, state.linkAt) {
        // The effect restarts whenever phase or linkAt changes. Once either condition fails the
        // loop ends and now stops moving, which does no harm because now is only read in the
        // Waiting branch.
        while (state.phase == AgentSignIn.Phase.Waiting && state.linkAt != null) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // onDone runs once per successful session.
    LaunchedEffect(session, state.phase == AgentSignIn.Phase.Done) {
        if (state.phase == AgentSignIn.Phase.Done) onDone()
    }
    val uri = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // Bumping round changes one of the session's keys above, and that alone is the whole restart.
    val restart: () -> Unit = { round++ }
    when (state.phase) {
        AgentSignIn.Phase.Starting -> Hint("Начинаю вход на компьютере…")
        AgentSignIn.Phase.Waiting -> {
            AgentSignIn.hint(agentId, service?.id)?.let { Hint(it) }
            // expired compares against now, which ticks every second, so this notice replaces the
            // link and code without waiting for word from the computer.
            if (state.expired(now)) {
                Notice("Время кода вышло. Начните вход заново.", warn = true, actionLabel = "Перезапустить вход", onAction = restart)
            } else {
                if (state.onComputer) Hint("Страница входа открылась в браузере на компьютере — завершите вход там.")
                state.url?.let { url ->
                    AppText(url, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PillButton("Открыть ссылку", onClick = { uri.openUri(url) })
                        TextButton({ clipboard.setText(AnnotatedString(url)) }) { AppText("Копировать") }
                    }
                }
                state.userCode?.let { userCode ->
                    Hint("Код для страницы входа:")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AppText(userCode, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        TextButton({ clipboard.setText(AnnotatedString(userCode)) }) { AppText("Копировать") }
                    }
                }
                // left is in milliseconds; for 125_000 the hint reads 2 мин 5 с.
                state.left(now)?.let { left -> Hint("Код действует ещё ${left / 60_000} мин ${left / 1_000 % 60} с") }
                // The code field shows only while the agent asks for a code that has not gone out
                // yet. Once codeSent is set, the page shows the waiting hint instead.
                if (state.needsCode && !state.codeSent) {
                    if (state.codeIncomplete) Notice("Компьютеру не хватило кода — вставьте его со страницы целиком.", warn = true)
                    AppTextField(code, { code = it; codeError.value = null }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Код со страницы") })
                    codeError.value?.let { Notice(it, isError = true) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sending runs in the page scope, so the click returns at once. codeError
                        // is handed along, and the next edit of the field clears it.
                        PillButton("Отправить код", onClick = { scope.launch { sendCodeAndReport(session, code, codeError) } }, enabled = code.isNotBlank())
                        // Pasted text is trimmed of surrounding whitespace and line breaks before
                        // it replaces the field.
                        TextButton({ clipboard.getText()?.text?.let { code = it.trim() } }) { AppText("Вставить") }
                    }
                } else if (state.codeSent) {
                    Hint("Код отправлен — жду, пока $title войдёт…")
                }
            }
        }
        AgentSignIn.Phase.Checking -> Hint("Проверяю вход…")
        AgentSignIn.Phase.Done -> {
            AppText(doneTitle ?: "$title вошёл", style = MaterialTheme.typography.titleMedium)
            (doneNote ?: state.detail)?.let { Hint(it) }
        }
        AgentSignIn.Phase.Failed -> {
            Notice(state.error ?: "Вход не удался.", isError = true)
            // When AgentSignIn.unsupported holds for the state, no retry is offered; only the
            // error and Cancel remain.
            if (!AgentSignIn.unsupported(state)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillButton("Перезапустить вход", onClick = restart)
                    // The browser button appears only for errors that browserFallback accepts. It
                    // disappears once browser mode is on, and browser never turns back off for
                    // this agent.
                    if (!browser && AgentSignIn.browserFallback(state.errorCode, agentId, service?.id)) {
                        TextButton({ browser = true }) { AppText("Войти через браузер") }
                    }
                }
            }
        }
    }
    // What the agent printed, newest last, for when something goes wrong.
    if (state.lines.isNotEmpty() && state.phase != AgentSignIn.Phase.Done) {
        // Only the last eight lines are joined, so the box is at most eight lines tall.
        AppText(
            state.lines.takeLast(8).joinToString("\n"),
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                .padding(8.dp),
            style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.phase == AgentSignIn.Phase.Done) {
            PillButton("Готово", onClick = onDismiss)
        } else {
            // The cancel is launched, not awaited, so the page is dismissed right away while the
            // cancel may still be going out.
            TextButton({
                scope.launch { cancelSessionUncancellable(session) }
                onDismiss()
            }) { AppText("Отмена") }
        }
    }
}
