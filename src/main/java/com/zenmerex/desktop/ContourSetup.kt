/*
 * Lets the user choose between this computer and the ZenmeRex server, and for this computer runs
 * the caller-supplied run routine in a coroutine tied to the screen. Progress reported through
 * run's callback goes into Compose state, which SetupProgress draws as a per-step checklist.
 * Errors and a newly issued recovery key swap in other content. The screen shows one of three
 * views: the recovery key when one was returned, the choice form while idle or after an error, and
 * the step list otherwise. Picking the ZenmeRex server never runs setup; it only calls onServer.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.login.RecoveryKeyStep
import com.zenmerex.desktop.node.ClosedContour
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Sets up this very computer as the server of a closed contour, or sends the user on
 * to the ZenmeRex server.
 *
 * "Скоро" marks an option that is not available yet.
 */
@Composable
fun ContourSetupScreen(
    run: suspend (onProgress: (ClosedContour.Progress) -> Unit) -> ClosedContour.Result,
    onDone: () -> Unit,
    onServer: () -> Unit,
    onRecoveryKey: (email: String?) -> Unit,
    preview: ClosedContour.Progress? = null,
    onCancel: (() -> Unit)? = null,
    /** This computer already has a contour: default to logging in on it. */
    existingContour: Boolean = false,
    /** Pre-selected server choice; by default it follows [existingContour]. */
    initial: ServerChoice = if (existingContour) ServerChoice.ThisComputer else ServerChoice.ZenmeRexServer,
) {
    // The scope lasts across recompositions and is cancelled when the screen leaves composition,
    // which also cancels a running setup.
    val scope = rememberCoroutineScope()
    var choice by remember { mutableStateOf(initial) }
    // The effective choice, given whether this computer already has a contour.
    val selected = ServerChoice.of(choice.home, existingContour)
    // Holds the latest progress from run. It is seeded from preview so the step list can be shown
    // without running anything.
    var progress by remember { mutableStateOf(preview) }
    var error by remember { mutableStateOf<String?>(null) }
    var alreadySetUp by remember { mutableStateOf(false) }
    var recoveryKey by remember { mutableStateOf<String?>(null) }
    // Starting busy when a preview is given hides the form and keeps the progress view on screen,
    // and start() then does nothing because it refuses to run while busy.
    var busy by remember { mutableStateOf(preview != null) }
    // Runs setup only when this computer already has a contour and no run is in flight, so a
    // second click cannot launch a second run. It clears the previous error and the already-set-up
    // flag before launching.
    fun start() {
        if (busy || !existingContour) return
        busy = true; error = null; alreadySetUp = false
        scope.launch {
            try {
                // Each progress report replaces the state and recomposes the step list; this
                // callback is the only way run informs the screen before it returns.
                val result = run { progress = it }
                // A non-null newSecret is formatted for display and must be shown before the
                // screen finishes.
                val key = result.newSecret?.let(SecretKeyFormat::format)
                // Setting recoveryKey switches the content to RecoveryKeyStep, which is given
                // onDone to call, so onDone is not called here in that case.
                if (key != null) recoveryKey = key else onDone()
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than caught by the general Exception branch
                // below, so a cancelled scope is not shown as a setup error.
                throw e
            } catch (e: ClosedContour.AlreadySetUp) {
                // Branch on the typed error rather than on the message text.
                alreadySetUp = true
                // The flag makes the error notice offer a recovery-key login instead of a plain
                // message.
                error = e.message
            } catch (e: Exception) {
                // An exception without a message still shows something: its class's simple name.
                error = e.message ?: e.javaClass.simpleName
            } finally {
                // Cleared on every outcome. When an error was set, this brings back the choice
                // form with the notice.
                busy = false
            }
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.widthIn(max = 640.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Copied to a local so the smart cast to non-null holds for the call below.
                val key = recoveryKey
                if (key != null) {
                    // A freshly generated recovery key is shown before anything else.
                    RecoveryKeyStep(key, { onDone() })
                } else {
                    // Back is hidden while a run is in flight, so neither this button nor the back
                    // handler is active mid-setup.
                    if (onCancel != null && !busy) {
                        BackHandler { onCancel() }
                        TextButton(onClick = onCancel, contentPadding = PaddingValues(0.dp)) {
                            AppText("Назад")
                        }
                    }
                    // Uses the heading for adding another server when the screen can be cancelled,
                    // and the app name otherwise.
                    AppText(
                        if (onCancel != null) "Ещё один сервер" else "ZenmeRex",
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    AppText(
                        "Агенты Claude, Codex и другие работают на ваших компьютерах, а писать им "
                        + "можно отсюда и с телефона. Переписка шифруется на устройстве.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The form appears when idle and either nothing has run yet or the last run
                    // failed. After a run that ended without error, the step list stays visible.
                    if (!busy && (progress == null || error != null)) {
                        Group("Где будет сервер") {
                            // The own-computer option is enabled only with an existing contour;
                            // otherwise its subtitle marks it as not available yet.
                            ChoiceRow("Свой компьютер",
                                if (existingContour) "Ваш сервер уже настроен — войдите в свой аккаунт"
                                else "Скоро", selected == ServerChoice.ThisComputer,
                                Icons.Outlined.Computer, enabled = existingContour,
                                onClick = { choice = ServerChoice.ThisComputer })
                            RowDivider(inset = true)
                            ChoiceRow("Сервер ZenmeRex",
                                "Войти в аккаунт на нашем сервере — с телефона по QR-коду, "
                                    + "по приглашению или ключом восстановления.",
                                selected == ServerChoice.ZenmeRexServer, Icons.Outlined.Cloud,
                                onClick = { choice = ServerChoice.ZenmeRexServer })
                        }
                        // A non-null error here comes from a failed run; the notice's action calls
                        // onRecoveryKey with no email.
                        error?.let {
                            // An account that is already set up is entered with its recovery key.
                            val recover = if (alreadySetUp) "Войти ключом восстановления" else null
                            Notice(it, error = true, action = recover, onAction = { onRecoveryKey(null) })
                        }
                        Button(
                            {
                                // Either runs setup here, subject to start()'s own guards, or
                                // hands off to the caller.
                                if (selected == ServerChoice.ThisComputer) start() else onServer()
                            },
                            Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            AppText(
                                when {
                                    // The order matters: with the ZenmeRex server chosen, the
                                    // label stays "Продолжить" even after an error.
                                    selected == ServerChoice.ZenmeRexServer -> "Продолжить"
                                    // For example, with this computer selected, a failure turns
                                    // the label into the retry text, and pressing the button calls
                                    // start() again.
                                    error != null -> "Попробовать ещё раз"
                                    existingContour -> "Войти на этом компьютере"
                                    else -> "Настроить этот компьютер"
                                },
                            )
                        }
                    } else {
                        SetupProgress(progress)
                    }
                }
            }
        }
    }
}

/**
 * What is being set up, and how far it has got: a mark per step.
 */
@Composable
private fun SetupProgress(progress: ClosedContour.Progress?) {
    // This list sets the display order, but the marks are decided by enum ordinal, so the list has
    // to follow the enum's order.
    val steps = listOf(
        ClosedContour.Step.Node to "Сервер и агенты для этого компьютера",
        ClosedContour.Step.Identity to "Адрес этого компьютера",
        ClosedContour.Step.Server to "Запуск сервера",
        ClosedContour.Step.Account to "Аккаунт",
        ClosedContour.Step.Agents to "Агенты этого компьютера",
    )
    // With no progress yet, current is 0, so the step whose ordinal is 0 shows the spinner.
    val current = progress?.step?.ordinal ?: 0
    Group("Настраиваю этот компьютер") {
        steps.forEachIndexed { index, (step, label) ->
            if (index > 0) RowDivider(inset = true)
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                    when {
                        // Done marks every step complete whatever its ordinal. Example: with
                        // current at 2, steps at ordinals 0 and 1 get a check, step 2 gets a
                        // spinner, and later steps stay blank.
                        step.ordinal < current || progress?.step == ClosedContour.Step.Done ->
                            Icon(Icons.Outlined.CheckCircle, "Готово",
                                tint = MaterialTheme.colorScheme.primary)
                        step.ordinal == current ->
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        else -> Unit
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Finished steps and the current step use the normal text colour; pending
                    // steps use the dimmer variant.
                    AppText(label,
                        color = if (step.ordinal <= current) MaterialTheme.colorScheme.onSurface
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge)
                    // Only the current step shows the detail text and bar, and only once a real
                    // progress report exists.
                    if (step.ordinal == current && progress != null) {
                        AppText(progress.text,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                        // percent is on a 0–100 scale and is converted to a fraction, so 45
                        // becomes 0.45; a null percent hides the bar.
                        progress.percent?.let { LimitBar(it / 100f) }
                    }
                }
            }
        }
    }
    // Shown under the step list for the whole run, whatever the current step.
    AppText("Это займёт несколько минут: скачивается около 200 МБ. "
            + "Окно можно свернуть.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
}
