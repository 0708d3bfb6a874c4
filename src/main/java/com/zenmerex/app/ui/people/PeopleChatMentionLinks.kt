/*
 * Wraps a UriHandler so that mention links set the card to show, while every other link is opened
 * as before.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.platform.UriHandler

/** Ссылки упоминаний открывают карточку ([PeopleChatUi.cardOf]), остальные уходят обычному обработчику. */
internal fun PeopleChatMentionLinks(ui: PeopleChatUi, uriHandler: UriHandler): UriHandler {
    return (object : UriHandler {
        override fun openUri(uri: String) {
            // For zenmerex-mention:abc, cardOf becomes abc.
            if (uri.startsWith("zenmerex-mention:")) {
                ui.cardOf = uri.removePrefix("zenmerex-mention:")
            } else {
                uriHandler.openUri(uri)
            }
        }
    })
}
