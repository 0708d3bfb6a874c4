/*
 * Renders a card for a permission request whose arguments hold one or more questions, and collects
 * the user's option picks or typed text for each question. Questions are parsed once per request
 * id. The selection, typed-text and sent state are keyed to the same id, so they reset when a
 * different request is shown. answerFor derives each answer on every recomposition, and both the
 * completeness check and the submit click read it. Each button click calls one of three callbacks
 * and locks the card, which unlocks again 10 seconds later.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.delay

/**
 * The answer map is keyed by QuestionSpec.key, and each value is a list of chosen option values or
 * a single trimmed typed string. onFeedback gets a plain-text summary instead when a question that
 * doesn't allow free-form input was answered only by typing.
 */
@Composable
fun QuestionCard(
    req: PermissionRequest,
    onAnswer: (Map<String, List<String>>) -> Unit,
    onFeedback: (String) -> Unit,
    onDeny: () -> Unit,
) {
    // A new req.id re-parses the arguments. An empty result shows the fallback message and keeps
    // the answer button disabled, because complete requires at least one question.
    val questions = remember(req.id) { QuestionSpec.parseAll(req.arguments) }
    // per-question selection (question index) and free-text override
    var selected by remember(req.id) { mutableStateOf<Map<Int, Set<String>>>(emptyMap()) }
    // Typed text is stored untrimmed so the field shows exactly what was entered. Trimming happens
    // only in answerFor.
    var typed by remember(req.id) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // sent disables the options, the text fields and both buttons. The callbacks never clear it;
    // only the delayed effect below or a new req.id does.
    var sent by remember(req.id) { mutableStateOf(false) }
    // re-enable the card 10 seconds after it was sent
    LaunchedEffect(sent) {
        // The effect restarts whenever sent changes. A reset caused by a new req.id therefore
        // cancels a pending wait, and each fresh send starts a full 10-second delay.
        if (sent) {
            delay(10_000)
            sent = false
        }
    }

    // A non-empty selection wins over typed text. Selected values come back in the order of
    // q.options, not click order: with options a, b, c, clicking c then a yields [a, c]. Typed
    // text counts only if it is non-blank after trimming. Null means the question is still
    // unanswered.
    fun answerFor(i: Int, q: QuestionSpec): List<String>? {
        val sel = selected[i]
        if (!sel.isNullOrEmpty()) return q.options.map { it.value }.filter { it in sel }
        val t = typed[i]?.trim()
        if (!t.isNullOrEmpty()) return listOf(t)
        return null
    }
    val complete = questions.isNotEmpty() && questions.indices.all { answerFor(it, questions[it]) != null }
    // True when some question without free-form support has typed text but no selection. Such an
    // answer can't go through onAnswer, so the whole set is sent as feedback text, and the button
    // is enabled even if other questions are still open.
    val needsFeedback = questions.indices.any { val q = questions[it]; !q.allowsFreeform && selected[it].isNullOrEmpty() && !typed[it].isNullOrBlank() }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.HelpOutline, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                AppText(if (questions.size > 1) "Агент задаёт ${questions.size} вопроса" else "Агент задаёт вопрос", style = MaterialTheme.typography.titleSmall)
            }
            if (questions.isEmpty()) {
                AppText("Не удалось прочитать вопрос — откройте его в Happier или отклоните.", style = MaterialTheme.typography.bodySmall)
            }

            questions.forEachIndexed { i, q ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The header is skipped when it repeats the question text.
                    q.header?.takeIf { it != q.question }?.let {
                        AppText(it.uppercase(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    }
                    q.question?.let { AppText(it, style = MaterialTheme.typography.bodyLarge) }
                    if (q.multi && q.options.isNotEmpty()) AppText("Можно выбрать несколько", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)

                    q.options.forEach { o ->
                        val on = selected[i]?.contains(o.value) == true
                        val bg = if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.22f) else MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg)
                                .clickable(enabled = !sent) {
                                    // In single-choice mode, clicking the chosen option clears it
                                    // and clicking another option replaces it. In multi-choice
                                    // mode, only the clicked value is toggled.
                                    val cur = selected[i] ?: emptySet()
                                    selected = selected + (i to when {
                                        q.multi -> if (on) cur - o.value else cur + o.value
                                        else -> if (on) emptySet() else setOf(o.value)
                                    })
                                    // Picking in single-choice mode drops the typed text so only
                                    // one answer source remains. Multi-choice keeps it, but
                                    // answerFor ignores it while any option is selected.
                                    if (!q.multi) typed = typed - i
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                when { q.multi && on -> Icons.Outlined.CheckBox; q.multi -> Icons.Outlined.CheckBoxOutlineBlank; on -> Icons.Outlined.RadioButtonChecked; else -> Icons.Outlined.RadioButtonUnchecked },
                                null, Modifier.size(20.dp),
                                tint = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                AppText(o.label, style = MaterialTheme.typography.bodyMedium)
                                o.description?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                    // Non-blank typing in a single-choice question clears its selection, mirroring
                    // the option click. Blank input or multi-choice typing keeps the selection.
                    AppTextField(
                        value = typed[i] ?: "",
                        onValueChange = {
                            typed = typed + (i to it)
                            if (it.isNotBlank() && !q.multi) selected = selected - i
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sent,
                        shape = RoundedCornerShape(12.dp),
                        placeholder = { AppText(q.placeholder ?: if (q.options.isEmpty()) "Ваш ответ" else "Или свой вариант") },
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = {
                        sent = true
                        if (needsFeedback) {
                            // Each line is "key: answer", with several values joined by ", " and
                            // unanswered questions shown as "—", for example "color: red, blue".
                            val text = questions.withIndex().joinToString("\n") { (i, q) ->
                                val a = answerFor(i, q)?.joinToString(", ") ?: "—"
                                "${q.key}: $a"
                            }
                            onFeedback("Ответ пользователя на твои вопросы:\n$text")
                        } else {
                            // The !! holds because this branch runs only when needsFeedback is
                            // false. In that case the button is enabled only if complete is true,
                            // so every question has a non-null answer.
                            onAnswer(questions.withIndex().associate { (i, q) -> q.key to answerFor(i, q)!! })
                        }
                    },
                    enabled = !sent && (complete || needsFeedback),
                ) { AppText(if (sent) "Отправлено" else "Ответить") }
                // Denying also sets sent, so the card locks and re-enables after 10 seconds just
                // as after an answer.
                TextButton(onClick = { sent = true; onDeny() }, enabled = !sent) { AppText("Отклонить") }
            }
            // The hint shows only on multi-question cards that are neither complete nor sendable
            // as feedback.
            if (!complete && !needsFeedback && questions.size > 1) {
                AppText("Ответьте на все вопросы", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
