/*
 * Routes every link that the wrapped content opens through LocalUriHandler past SafeLinks.decide,
 * which judges it against the message's visible words and its disguised links. An Open decision
 * goes straight to the outer handler. Any other decision is stored in the tapped state, which
 * shows one of two dialogs: a refusal notice, or a confirmation that shows the address under a
 * title chosen by its scheme.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.core.text.SafeLinks
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton

/**
 * Пропускает подсвеченные ссылки сообщения через [SafeLinks]: обычный адрес открывается
 * одним касанием, остальное — только после подтверждения с показом адреса
 * или не открывается вовсе.
 */
@Composable
fun SafeLinkHost(text: String, content: @Composable () -> Unit) {
    // The outer handler, captured before it is replaced below; it is the only one that actually
    // opens links.
    val base = LocalUriHandler.current
    // Holds the link waiting in a dialog and the decision made for it; null means no dialog is
    // shown.
    var tapped by remember { mutableStateOf<Pair<String, SafeLinks.Action>?>(null) }
    // Видимый текст и замаскированные ссылки считаются по тексту в том виде,
    // в каком он показан на экране.
    // Простой текст — без разбора разметки.
    val plain = remember(text) { BubbleText.isPlain(text) }
    val visible = remember(text) {
        if (plain) text else RichCopy.drawnWords(MarkdownInput.forDisplay(text))
    }
    val disguised = remember(text) {
        if (plain) emptySet() else SafeLinks.disguised(MarkdownInput.forDisplay(text))
    }
    // Rebuilt when the text-derived sets or the outer handler change, so decisions always use the
    // current message.
    val guard = remember(visible, disguised, base) {
        object : UriHandler {
            override fun openUri(uri: String) {
                val action = SafeLinks.decide(uri, visible, disguised)
                if (action == SafeLinks.Action.Open) {
                    // Сбой открытия (нет обработчика) глотаем молча, не роняем экран.
                    runCatching { base.openUri(uri) }
                } else {
                    // Writing this state triggers recomposition, which shows the dialog below
                    // instead of opening the link.
                    tapped = uri to action
                }
            }
        }
    }
    // Inside content, LocalUriHandler resolves to guard, so a link tap there cannot reach base
    // directly.
    CompositionLocalProvider(LocalUriHandler provides guard, content)

    tapped?.let { (target, action) ->
        val dismiss = remember { { tapped = null } }
        // A refused link gets only an acknowledgement button, with no way to open it.
        if (action == SafeLinks.Action.Refuse) {
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = { TextButton(onClick = dismiss) { AppText("Понятно") } },
                title = { AppText("Эта ссылка не откроется") },
                text = { AppText("Она ведёт не на сайт, а к файлу или программе на устройстве:\n$target") },
            )
        } else {
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = {
                    val confirm = remember(base, target) {
                        {
                            // The state is cleared first, so the dialog closes even if opening the
                            // link fails.
                            tapped = null
                            runCatching { base.openUri(target) }
                            Unit
                        }
                    }
                    TextButton(onClick = confirm) { AppText("Открыть") }
                },
                dismissButton = { TextButton(onClick = dismiss) { AppText("Отмена") } },
                title = {
                    AppText(
                        when (SafeLinks.scheme(target)) {
                            "mailto" -> "Написать письмо?"
                            "tel" -> "Позвонить?"
                            else -> "Открыть ссылку?"
                        },
                    )
                },
                text = { AppText(target, style = MaterialTheme.typography.bodyMedium) },
            )
        }
    }
}
