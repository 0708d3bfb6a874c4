/*
 * Builds the update prompts: a sheet asking whether to wait for answering agents or interrupt
 * them, a rollback confirmation sheet, a progress bar, and helpers that turn a NodeUpdateView
 * action into captions. Both sheets place a padded Column inside AdaptiveSheet and group their
 * choices, while the caller's callbacks receive the decision. Computer names are joined through
 * NodeUpdateView.whose, and every caption falls back to a generic wording when no names are known.
 */
package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.LimitBar

/**
 * "Apply now?" sheet for an update while agents are answering. [who] — the computers whose agents
 * are answering at the moment; empty means they are not named. [back] — a rollback to the previous
 * version, which changes the wording of both choices.
 */
@Composable
fun BusyUpdateSheet(
    title: String,
    onWait: () -> Unit,
    onNow: () -> Unit,
    onDismiss: () -> Unit,
    who: List<String> = emptyList(),
    back: Boolean = false,
) {
    // names stays null when who is empty, so whose is never called with an empty list; each
    // caption below checks names for null to choose between the named and the generic wording.
    val names = who.takeIf { it.isNotEmpty() }?.let(NodeUpdateView::whose)
    AdaptiveSheet(onDismiss = onDismiss) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AppText(title, modifier = Modifier.padding(horizontal = 4.dp), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge)
        AppText(
            names?.let { "Сейчас отвечают: $it." } ?: "Агенты на компьютере сейчас отвечают.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Group {
            // back switches the verb between returning and updating; when names exist, the agents
            // are referred to by pronoun because the body text above has already listed them.
            ItemRow("Дождаться",
                "${if (back) "Вернётся" else "Обновится"}, когда ${names?.let { "они закончат" } ?: "агенты закончат"} отвечать",
                icon = Icons.Outlined.Schedule, tint = Hue.Blue, onClick = onWait)
            // This row is marked destructive because it interrupts the running answers and fires
            // onNow; the wait row fires onWait, and closing the sheet only calls onDismiss.
            ActionRow(
                label = if (back) "Прервать и вернуть" else "Прервать и обновить",
                icon = Icons.Outlined.Download, destructive = true,
                subtitle = names?.let { "Прервутся ответы: $it" } ?: "Ответы агентов прервутся",
                onClick = onNow)
        }
    }
    }
}

/** An [UpdatePress] kept across recompositions. */
@Composable
fun rememberUpdatePress() = remember { UpdatePress() }

/** Caption under the wait choice for the model's action; null when the action has none. */
fun waitingSubtitle(model: NodeUpdateView.Model): String? = when {
    // Branches are checked in order. SwitchNow always gets one fixed caption without names.
    // ConfirmNow lists model.answering through whose when it is non-empty, otherwise the generic
    // caption. Every other action yields null.
    model.action == NodeUpdateView.Action.SwitchNow ->
        "Без ожидания связи — если новая версия не выйдет на связь, вернётся прежняя"
    model.action == NodeUpdateView.Action.ConfirmNow -> model.answering.takeIf { it.isNotEmpty() }
        ?.let { "Ждёт, пока закончат отвечать: ${NodeUpdateView.whose(it)}" }
        ?: "Ждёт, пока агенты закончат отвечать"
    else -> null
}

/** Update progress bar by [percent] (0..100). */
@Composable
fun UpdateProgressBar(percent: Int) {
    // The percent is scaled to a fraction, so 50 becomes 0.5; values outside 0..100 are passed on
    // unclamped.
    LimitBar(percent / 100f, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp))
}

/** Confirms going back to the previous [version]; [computer] names the computer it applies to. */
@Composable
fun BackVersionSheet(
    version: String,
    computer: String?,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    AdaptiveSheet(onDismiss = onDismiss) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AppText("Вернуть прежнюю версию?", modifier = Modifier.padding(horizontal = 4.dp),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // backQuestion builds the body from the version and the computer, which may be null.
        AppText(NodeUpdateView.backQuestion(version, computer),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 4.dp))
        Group {
            // This rollback row is the sheet's only choice; leaving without it goes through
            // onDismiss alone.
            ActionRow("Вернуть версию $version", icon = Icons.Outlined.Schedule,
                onClick = onBack)
        }
    }
    }
}

/** [NodeUpdateView.Action] → button caption. */
// [goingBack] only changes the caption of ConfirmNow.
fun nodeUpdateLabel(action: NodeUpdateView.Action, goingBack: Boolean = false): String = when (action) {
    NodeUpdateView.Action.ConfirmNow -> if (goingBack) "Прервать и вернуть" else "Прервать и обновить"
    // SwitchNow, Retry and TryAgain have fixed captions, and any action not listed falls to the
    // generic update caption.
    NodeUpdateView.Action.SwitchNow -> "Обновить сейчас"
    NodeUpdateView.Action.Retry -> "Повторить"
    NodeUpdateView.Action.TryAgain -> "Попробовать ещё раз"
    else -> "Обновить"
}
