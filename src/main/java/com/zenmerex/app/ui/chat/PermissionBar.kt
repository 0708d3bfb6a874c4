/*
 * Shows the chat's pending permission requests as a compact bar, one request at a time, plus a
 * modal sheet with the full details and the same three answers. PermissionBar remembers three
 * things: which request is shown, whether its buttons are armed, and which request's answer is in
 * flight. Both the bar buttons and the sheet send answers through its send helper, which calls a
 * PermissionAnswers method and passes it a completion callback. PermissionSheet closes itself
 * before forwarding an answer, and PermissionDetails holds the optional deny-reason input.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.rememberArmed
import kotlinx.coroutines.delay

/**
 * Passed to rememberArmed along with the shown request id; the bar buttons act only once it
 * reports armed.
 */
private const val ARM_MS = 500L
/**
 * Longest time the spinner waits for the answer's completion callback before the buttons come
 * back.
 */
private const val SEND_WAIT_MS = 15_000L
/**
 * Used by the two filled bar buttons; the deny TextButton keeps its default padding.
 */
private val BarButtonPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)

/**
 * Компактный блок запросов разрешений. При нескольких запросах стрелки листают их; тап по сути
 * открывает [PermissionSheet] с подробностями.
 */
@Composable
fun PermissionBar(
  requests: List<PermissionRequest>,
  answers: PermissionAnswers,
  modifier: Modifier = Modifier
) {
  // The early return also drops the state remembered below when the list empties, so it starts
  // fresh when requests reappear.
  if (requests.isEmpty()) return
  // Kept as an id rather than an index, so the same request stays on screen when others are added
  // or removed before it.
  var shownId by remember { mutableStateOf<String?>(null) }
  // Falls back to the first request when none was picked yet or the shown one is gone. For
  // example, a shownId missing from a list of 3 gives index 0.
  val index = requests.indexOfFirst { it.id == shownId }.takeIf { it >= 0 } ?: 0
  val req = requests[index]
  val armed by rememberArmed(req.id, ARM_MS)
  // null — ничего не шлём; иначе id запроса, ответ по которому уже отправлен.
  var sending by remember { mutableStateOf<String?>(null) }
  // Ответ ушёл, а подтверждение так и не пришло — через SEND_WAIT_MS отпускаем блок,
  // иначе вечное вращение без способа отменить.
  LaunchedEffect(sending) {
    // The effect restarts whenever sending changes; null means nothing is pending, so no timer
    // starts.
    val id = sending ?: return@LaunchedEffect
    delay(SEND_WAIT_MS)
    // Clears only if the same answer is still pending; a newer send changes sending and restarts
    // this effect anyway.
    if (sending == id) sending = null
  }
  // Marks the request as in flight, then gives the answer function a callback that clears the
  // spinner only if no other answer has been sent since. That way a late reply cannot hide another
  // request's spinner.
  fun send(r: PermissionRequest, answer: (() -> Unit) -> Unit) {
    sending = r.id
    answer { if (sending == r.id) sending = null }
  }
  // Срабатывает, только когда кнопки взведены и ответ на этот запрос ещё не в пути.
  fun tap(r: PermissionRequest, answer: (() -> Unit) -> Unit): () -> Unit = {
    if (armed && sending != r.id) send(r, answer)
  }
  var details by remember { mutableStateOf<PermissionRequest?>(null) }
  // Same description helper that PermissionDetails uses, so the bar and the sheet show matching
  // titles.
  val (shortTitle, shortDetail) = ChatNormalizer.describeTool(req.tool, req.arguments)

  Surface(
    modifier = modifier.fillMaxWidth().padding(bottom = 6.dp),
    shape = RoundedCornerShape(16.dp),
    color = MaterialTheme.colorScheme.primaryContainer
  ) {
    Column(Modifier.padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp)) {
      Row(Modifier.heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
          Icons.Outlined.Shield,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(10.dp))
        AppText(
          if (requests.size > 1) "Агент просит" else "Агент просит разрешение",
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.titleSmall,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        // Стрелки и счётчик — только когда запросов больше одного.
        if (requests.size > 1) {
          // Adding size before the modulo keeps the result non-negative, so going back from index
          // 0 of 3 wraps to 2.
          IconButton(onClick = { shownId = requests[(index - 1 + requests.size) % requests.size].id }) {
            Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = null)
          }
          AppText(
            "${index + 1} из ${requests.size}",
            style = MaterialTheme.typography.labelMedium
          )
          // Going forward from index 2 of 3 wraps to 0.
          IconButton(onClick = { shownId = requests[(index + 1) % requests.size].id }) {
            Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null)
          }
        }
      }

      // Короткая суть; тап открывает модалку с подробностями.
      val summary = listOfNotNull(
        shortTitle,
        (shortDetail ?: req.arguments?.toString())
          ?.lineSequence()
          ?.joinToString(" ")
          ?.trim()
      ).joinToString(": ")
      // The summary is the title, then the detail or raw arguments with line breaks turned into
      // spaces; with neither, only the title is shown. Tapping it opens the sheet for this
      // request.
      AppText(
        summary,
        modifier = Modifier
          .fillMaxWidth()
          .padding(end = 8.dp)
          .clickable(
            role = Role.Button,
            onClickLabel = "Подробнее",
            onClick = { details = req }
          )
          .padding(vertical = 2.dp),
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
      )

      // The spinner shows only while the request on screen is the one being answered; paging to
      // another request brings back its buttons.
      if (sending == req.id) {
        // Ответ отправлен, ждём подтверждения — вместо кнопок показываем индикатор.
        Row(
          modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
          Spacer(Modifier.width(10.dp))
          AppText(
            "Отправляю ответ…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
          )
        }
      } else {
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(
          Modifier.fillMaxWidth().padding(top = 6.dp, end = 8.dp),
          horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
          // Each tap(...) builds a click handler bound to this request; its lambda gets the
          // completion callback and passes it on to the answers method.
          Button(
            onClick = tap(req) { f -> answers.allow(req, f) },
            contentPadding = BarButtonPadding
          ) { AppText("Разрешить", maxLines = 1) }
          FilledTonalButton(
            onClick = tap(req) { f -> answers.allowInChat(req, f) },
            contentPadding = BarButtonPadding
          ) { AppText("Разрешить в чате", maxLines = 1) }
          // The weighted spacer pushes the deny button to the far end of its FlowRow line.
          Spacer(Modifier.weight(1f))
          TextButton(
            onClick = tap(req) { f -> answers.deny(req, null, f) }
          ) { AppText("Отклонить", maxLines = 1) }
        }
      }
    }
  }

  // Запрос исчез из списка (отвечен или снят) — закрываем его модалку.
  details?.let { d ->
    if (requests.none { it.id == d.id }) {
      // Clearing details drops the sheet for a request that is no longer pending.
      details = null
    } else {
      // Sheet answers also go through send, so the bar shows the spinner for that request, but
      // they skip the armed check that tap applies.
      PermissionSheet(
        req = d,
        onDismiss = { details = null },
        onAllow = { send(d) { f -> answers.allow(d, f) } },
        onAllowSession = { send(d) { f -> answers.allowInChat(d, f) } },
        onDeny = { r -> send(d) { f -> answers.deny(d, r, f) } }
      )
    }
  }
}

/**
 * Each answer first calls onDismiss and then the matching callback, so the sheet closes before the
 * answer is sent.
 */
@Composable
fun PermissionSheet(
  req: PermissionRequest,
  onDismiss: () -> Unit,
  onAllow: () -> Unit,
  onAllowSession: () -> Unit,
  onDeny: (String?) -> Unit
) {
  AdaptiveSheet(onDismissRequest = onDismiss) {
    PermissionDetails(
      req = req,
      onAllow = { onDismiss(); onAllow() },
      onAllowSession = { onDismiss(); onAllowSession() },
      onDeny = { reason -> onDismiss(); onDeny(reason) },
      modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp)
    )
  }
}

/**
 * Содержимое модального описания разрешения.
 */
@Composable
fun PermissionDetails(
  req: PermissionRequest,
  onAllow: () -> Unit,
  onAllowSession: () -> Unit,
  onDeny: (String?) -> Unit,
  modifier: Modifier = Modifier
) {
  // Keyed by request id, so the reason field and its text reset when a different request is shown.
  var explain by remember(req.id) { mutableStateOf(false) }
  var feedback by remember(req.id) { mutableStateOf("") }
  val (title, detail) = ChatNormalizer.describeTool(req.tool, req.arguments)
  // Falls back to the raw arguments text when the helper gives no detail; with neither, no code
  // box is drawn.
  val shown = detail ?: req.arguments?.toString()
  Column(modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Outlined.Shield, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
      Spacer(Modifier.width(8.dp))
      AppText("Агент просит разрешение", style = MaterialTheme.typography.titleMedium)
    }
    Spacer(Modifier.size(8.dp))
    AppText(
      "$title · ${req.tool}",
      style = MaterialTheme.typography.labelLarge
    )

    shown?.let { CodeBox(it, 360) }
    // Optional rationale read from the request's "reason" argument and shown under the code box
    // when present.
    val rationale = req.arguments["reason"].str
    rationale?.let { AppText(it, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall) }

    Spacer(Modifier.size(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Button(onClick = onAllow) { AppText("Разрешить") }
      FilledTonalButton(onClick = onAllowSession) { AppText("Разрешить в чате") }
    }

    // Two modes: a plain deny, or a text field whose reason is sent with the denial.
    if (explain) {
      AppTextField(
        feedback,
        { feedback = it },
        Modifier.fillMaxWidth().padding(top = 6.dp),
        placeholder = { AppText("Причина отказа") }
      )
      Row {
        // A blank reason is sent as null, which is the same as denying without a reason.
        TextButton(onClick = { onDeny(feedback.takeIf { it.isNotBlank() }) }) {
          AppText("Отклонить")
        }
        // Cancel does not clear feedback, so reopening the field shows the text typed before.
        TextButton(onClick = { explain = false }) {
          AppText("Отмена")
        }
      }
    } else {
      Row {
        TextButton(onClick = { onDeny(null) }) {
          AppText("Отклонить")
        }
        TextButton(onClick = { explain = true }) {
          AppText("С причиной")
        }
      }
    }
  }
}
