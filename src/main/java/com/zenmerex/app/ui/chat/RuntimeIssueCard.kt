/*
 * Turns a runtime issue, read from JSON, into a titled card in the chat. The card covers two
 * cases: a plain runtime error, or an exhausted usage limit with a countdown, plan, usage windows
 * and buttons to continue. The title and text helpers read the issue's code, source and
 * sanitizedPreview. The composable reads the limit details from the issue's usageLimit object and
 * recomputes readiness from a ticking clock. Every action button that runs a suspend callback goes
 * through runIssue, which shares one busy label across all buttons so that only one such action
 * runs at a time.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.UsageReset
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.theme.LocalExtraColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Issue code compared in the title helper, the text helper and the card's retry button; only this
 * code gets a service-specific title, text and a retry action.
 */
private const val PROVIDER_UNREACHABLE = "provider_unreachable"

/** Понятное заглавие ошибки запуска по её коду или источнику, а не сырая диагностика. */
fun runtimeIssueTitle(issue: JsonElement?): String = when (getStr(issue["code"])) {
    // For the unreachable code the service name comes from the preview's host, e.g. a preview
    // ending in "(api.openai.com)" gives "Нет связи с OpenAI", and an unknown host falls back to
    // the generic phrase.
    PROVIDER_UNREACHABLE -> unreachableService(issue)?.let { "Нет связи с $it" }
        ?: "Нет связи с сервисом агента"
    else -> when (getStr(issue["source"])) {
        "auth_error" -> "Агент не вошёл в аккаунт"
        "provider_process_exit", "provider_process_exit_after_switch" -> "Процесс агента завершился"
        "stream_error" -> "Обрыв связи с сервисом агента"
        "dependency_failure" -> "Не хватает зависимости на компьютере"
        "permission_blocked" -> "Действие заблокировано правами"
        else -> "Ошибка выполнения"
    }
}

/** Короткий человекочитаемый текст ошибки; null, если показать нечего. */
fun runtimeIssueText(issue: JsonElement?, agent: String): String? = if (getStr(issue["code"]) == PROVIDER_UNREACHABLE) {
    "$agent не смог связаться ${unreachableService(issue)?.let { "с $it" } ?: "со своим сервисом"}: " +
        "сервис недоступен из вашей сети. Проверьте подключение и нажмите «Повторить»."
} else {
    // Non-unreachable issues show the sanitized preview as is; a blank preview or the generic
    // provider phrase yields null, so the card shows no body text.
    val preview = getStr(issue["sanitizedPreview"])
    if (preview.isNullOrBlank() || preview == "Provider reported an error") null else preview
}

/** Название сервиса по host в скобках в конце sanitizedPreview. */
private fun unreachableService(issue: JsonElement?): String? {
    // The host must be in parentheses at the very end of the preview and contain only lowercase
    // letters, digits, dots and hyphens; "... (chatgpt.com)" gives "chatgpt.com", while an
    // uppercase host or trailing text gives null.
    val host = Regex("\\(([a-z0-9.-]+)\\)$").find(getStr(issue["sanitizedPreview"]).orEmpty())?.groupValues?.get(1)
    return when (host) {
        "api.anthropic.com" -> "Anthropic"
        "api.openai.com", "chatgpt.com" -> "OpenAI"
        else -> null
    }
}

/**
 * Карточка проблемы запуска или исчерпанного лимита.
 *
 * Для лимита показывает отсчёт до сброса, план, окна usage и кнопки
 * продолжения; по наступлении [resetAt] карточка переходит в «лимит доступен».
 * [heldMessages] — число сообщений, которые уйдут после сброса;
 * [switchTarget] — название аккаунта и действие переключения на него.
 */
@Composable
fun RuntimeIssueCard(
    session: SessionInfo,
    resetAt: Long?,
    continuation: ScheduledItem?,
    heldMessages: Int = 0,
    onContinue: suspend () -> Unit,
    onContinueAfterReset: suspend () -> Unit,
    onCancelContinuation: suspend () -> Unit,
    onError: (String) -> Unit,
    onRetry: (suspend () -> Unit)? = {},
    accountTitle: String? = null,
    switchTarget: Pair<String, () -> Unit>? = null
) {
    // With no current runtime issue the composable emits nothing at all.
    val issue = session.currentRuntimeIssue ?: return
    val extra = LocalExtraColors.current
    val uriHandler = LocalUriHandler.current
    // Holds the label of the action in flight ("retry", "cancel", "later" or "continue"); every
    // button checks it for null, so one press disables the rest until runIssue clears it.
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Текущее время обновляется раз в 30 с, а если сброс ближе —
    // через 50 мс после него.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on resetAt, so a new reset time restarts the loop with a fresh delay; the loop ends
    // when the card leaves composition.
    LaunchedEffect(resetAt) {
        while (true) {
            // The delay is the time left until reset, capped at 30 s, plus 50 ms: a reset 10 s
            // away waits 10 050 ms, and a reset 2 min away, already past, or null waits 30 050 ms;
            // the extra 50 ms puts now past resetAt, so limitReady flips on that tick.
            delay(min(resetAt?.minus(System.currentTimeMillis())?.takeIf { it > 0 } ?: 30_000L, 30_000L) + 50)
            now = System.currentTimeMillis()
        }
    }

    val usage = issue["usageLimit"]
    // The limit case is decided by the session's usageLimitIssue, not by the presence of
    // usageLimit in the issue, so usage may still be null here and its lookups then yield nothing.
    val isLimit = session.usageLimitIssue != null
    // True when UsageReset.isContinuation accepts the continuation's localId; it selects the
    // "agent continues itself" text and is the only case where cancelling is offered.
    val ours = UsageReset.isContinuation(continuation?.localId)
    // Лимит уже сброшен.
    val limitReady = isLimit && resetAt != null && resetAt <= now
    // One tint drives the icon and, at 13% alpha over the surface colour, the card background:
    // success once the limit is ready, warning while limited, danger for other errors.
    val tint = if (limitReady) extra.success else if (isLimit) extra.warning else extra.danger

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = tint.copy(alpha = 0.13f).compositeOver(MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Fallback word used inside the limit titles below; the error text uses its own
            // fallback.
            val agent = session.agent?.title ?: "агента"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    when {
                        limitReady -> Icons.Outlined.CheckCircle
                        isLimit -> Icons.Outlined.HourglassTop
                        else -> Icons.Outlined.ErrorOutline
                    },
                    null, tint = tint
                )
                Spacer(Modifier.width(8.dp))
                // Title checks are ordered so that readiness wins over the limit, and a known
                // account title replaces the agent name while the limit lasts.
                AppText(
                    when {
                        limitReady -> "Лимит $agent доступен"
                        isLimit && accountTitle != null -> "Лимит «$accountTitle» закончился"
                        isLimit -> "Лимит $agent закончился"
                        else -> runtimeIssueTitle(issue)
                    },
                    style = MaterialTheme.typography.titleSmall
                )
            }

            // resetAt is non-null here because limitReady requires it.
            if (limitReady) {
                AppText(
                    "Сброшен в ${HHMM.format(Date(resetAt!!))}" +
                        if (continuation != null) " · агент сейчас продолжит сам" else "",
                    style = MaterialTheme.typography.bodyMedium
                )
            } else if (isLimit) {
                // Живой обратный отсчёт до сброса.
                val countdown = resetAt?.let { formatReset(it, now) }
                    ?: "время сброса неизвестно"
                val plan = getStr(usage["planType"])
                // Unknown or missing quota scopes add nothing to the summary line.
                val quota = when (getStr(usage["quotaScope"])) {
                    "account" -> "аккаунта"
                    "organization", "workspace" -> "организации"
                    "model" -> "модели"
                    else -> null
                }
                // The countdown, or the "unknown" text, is always present, so the line is never
                // empty; quota and plan are appended only when known, joined by " · ".
                AppText(
                    listOfNotNull(
                        countdown,
                        quota?.let { "лимит $it" },
                        plan?.let { "план $it" }
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium
                )
                (usage["utilization"] as? JsonPrimitive)?.doubleOrNull?.let { percent ->
                    LimitBar(
                        ((percent / 100).toFloat()),
                        extra.warning
                    )
                }
                // Все окна usage — если их больше одного.
                val windows = getArr(usage["allWindows"])?.takeIf { it.size > 1 }
                // The per-window list appears only when the limit reports more than one window.
                windows?.forEach { window ->
                    val remaining = (window["remainingPct"] as? JsonPrimitive)?.doubleOrNull
                    val reset = getLong(window["resetAtMs"])
                    // The label falls back from scope to meterId to a generic word; a window with
                    // neither remaining percent nor reset time shows only "label: ".
                    val label = getStr(window["scope"]) ?: getStr(window["meterId"]) ?: "окно"
                    AppText(
                        "$label: " +
                            (remaining?.let { "осталось ${it.toInt()}%" } ?: "") +
                            (reset?.let {
                                " · сброс ${SimpleDateFormat("d MMM HH:mm", Locale("ru")).format(Date(it))}"
                            } ?: ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // With a pending continuation, the wording depends on whether the continuation
                // passes UsageReset.isContinuation; otherwise it follows heldMessages, so 3 held
                // messages read "— 3, по очереди" and 0 or 1 read as a single message.
                if (continuation != null) {
                    AppText(
                        if (ours) "После сброса агент продолжит сам"
                        else if (heldMessages > 1) "После сброса уйдут ваши сообщения — $heldMessages, по очереди"
                        else "После сброса уйдёт ваше сообщение",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // Uses the capitalised "Агент" fallback, since the name starts the sentence in
                // runtimeIssueText.
                runtimeIssueText(issue, session.agent?.title ?: "Агент")?.let {
                    AppText(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 6,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Retry is offered only for the unreachable-service code.
                if (getStr(issue["code"]) == PROVIDER_UNREACHABLE) {
                    Button(
                        onClick = { runIssue(scope, busy, onError, "retry") { onRetry!!.invoke() } },
                        enabled = busy.value == null
                    ) { ActionLabel(busy.value == "retry", "Повторить") }
                }
            }

            // The action row exists only in the limit case; plain runtime errors get at most the
            // retry button above.
            if (isLimit) FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Переключение на другой аккаунт предлагается, пока лимит не сброшен.
                val switch = switchTarget?.takeIf { !limitReady }
                // The switch action is called directly, not through runIssue, so it does not set
                // busy, though it is still disabled while another action runs.
                switch?.let { switchTo ->
                    Button(
                        onClick = switchTo.second,
                        enabled = busy.value == null
                    ) { AppText("Переключить на «${switchTo.first}»") }
                }
                // Before a known reset time, a pending continuation offers only cancellation, and
                // only when it passes UsageReset.isContinuation; without one, "continue after
                // reset" is offered, tonal when a switch button already takes the filled style.
                // Once the limit is ready, or when the reset time is unknown, an immediate
                // "Продолжить" is shown instead.
                if (!limitReady && resetAt != null) {
                    if (continuation != null) {
                        // Своё автоматическое продолжение можно отменить.
                        if (ours) FilledTonalButton(
                            onClick = { runIssue(scope, busy, onError, "cancel", onCancelContinuation) },
                            enabled = busy.value == null
                        ) { ActionLabel(busy.value == "cancel", "Не продолжать") }
                    } else if (switch != null) FilledTonalButton(
                        onClick = { runIssue(scope, busy, onError, "later", onContinueAfterReset) },
                        enabled = busy.value == null
                    ) { ActionLabel(busy.value == "later", "Продолжить после сброса") }
                    else Button(
                        onClick = { runIssue(scope, busy, onError, "later", onContinueAfterReset) },
                        enabled = busy.value == null
                    ) { ActionLabel(busy.value == "later", "Продолжить после сброса") }
                } else Button(
                    onClick = { runIssue(scope, busy, onError, "continue", onContinue) },
                    enabled = busy.value == null
                ) { ActionLabel(busy.value == "continue", "Продолжить") }
                // Ссылочное действие из диагностики лимита.
                (usage["action"]?.let { getStr(it["kind"]) } == "open_url").let { show ->
                    if (show && !limitReady) {
                        // The link button needs an open_url action with a url and is hidden once
                        // the limit is ready; openUri failures are swallowed by runCatching.
                        getStr(usage["action"]?.get("url"))?.let { url ->
                            TextButton(onClick = { runCatching { uriHandler.openUri(url) } }) {
                                AppText("Открыть")
                            }
                        }
                    }
                }
            }
        }
    }
}

/** «сброс в 19:02 · через 2 ч 14 мин» / «сброс в 18 июн, 14:18 · …». */
fun formatReset(resetAt: Long, now: Long): String {
    // Example: 8 040 000 ms left gives hours 2 and minutes 134 % 60 = 14, so "через 2 ч 14 мин";
    // more than 20 h left adds the day and month to the shown time.
    val left = resetAt - now
    val dateFormat = SimpleDateFormat(
        if (left > 20 * 3_600_000L) "d MMM, HH:mm" else "HH:mm", Locale("ru")
    )
    val at = dateFormat.format(Date(resetAt))
    // A reset at or before now is reported in the past tense, with no countdown.
    if (left <= 0) return "сброшен в $at"
    val hours = left / 3_600_000
    val minutes = left / 60_000 % 60
    val countdown = when {
        hours > 0 -> "$hours ч $minutes мин"
        else -> "${minutes.coerceAtLeast(1)} мин"
    }
    return "сброс в $at · через $countdown"
}

@Composable
private fun ActionLabel(spinning: Boolean, text: String) {
    // A spinner replaces the label only on the button whose action is running.
    if (spinning) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else AppText(text)
}

/** Запускает действие кнопки; пока оно идёт, [busy] хранит его метку. */
private fun runIssue(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    onError: (String) -> Unit,
    label: String,
    block: suspend () -> Unit
) {
    // busy is set before launching, so every button is already disabled on the next recomposition,
    // even before block starts.
    busy.value = label
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Failures are turned into a message via ErrorText with a generic default and handed
            // to onError; the finally block clears busy in every outcome, re-enabling the buttons.
            onError(ErrorText.of(e, "Ошибка"))
        } finally {
            busy.value = null
        }
    }
}

/**
 * Shared formatter for the reset time of a ready limit; the per-window and countdown formats are
 * created where they are used.
 */
private val HHMM = SimpleDateFormat("HH:mm", Locale("ru"))
