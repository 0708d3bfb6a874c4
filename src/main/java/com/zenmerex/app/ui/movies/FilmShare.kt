/*
 * Shows film links from chat messages as rows under a message, and lets a film be forwarded to
 * chats. Message text is scanned into film attachments. Each row resolves its film from the
 * client's cached catalog when the link has a wikidata id, and otherwise from the link itself.
 * Tapping and poster facts only work when LocalFilmCards supplies a FilmCards. The share sheet
 * wraps one message holding the film link in a ForwardRef and gives ForwardSheet a send function.
 * That function sends person chats directly and every other chat through LocalForwarder.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.ForwardMany
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.ForwardSheet
import com.zenmerex.app.ui.chat.LocalForwarder
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.people.forwardToPerson

import kotlinx.coroutines.CoroutineScope

/**
 * Доступ к фильмам из чата. Без него (null) полоса фильма не кликабельна и
 * показывается только по данным самой ссылки.
 */
val LocalFilmCards = staticCompositionLocalOf<FilmCards?> { null }

/**
 * Вложения для ссылок на фильмы, найденных в тексте через [FilmLinks.find].
 */
@Composable
fun rememberFilmCards(text: String?): List<BubbleAttachment> = remember(text) {
    // A null text is scanned as an empty string. Keying remember on text means the list is rebuilt
    // only when the text changes. Each link that FilmLinks.find returns becomes one Film
    // attachment, in the same order.
    FilmLinks.find(text.orEmpty()).map { BubbleAttachment.Film(it) }
}

/** Фильм по ссылке: при наличии клиента — из закэшированного каталога по wikidata, иначе — из самой ссылки. */
@Composable
private fun rememberLinkedFilm(link: FilmLinks.Link, client: HappierClient?): FoundMovie = remember(link, client) {
    val id = link.wikidata
    // The catalog lookup runs only when the link has an id and the client, catalog and cache are
    // all non-null. Any missing step gives null, which falls through to the next line.
    val found = if (id != null) client?.movieCatalog?.cached()?.film(id) else null
    // When the id is absent or not cached, the film is built from the link alone.
    found ?: link.film()
}

/**
 * Полоса фильма под сообщением: постер, название и строка сведений.
 * Тап открывает фильм в «Фильмах».
 */
@Composable
fun FilmBubbleRow(link: FilmLinks.Link, ink: Color, meta: (@Composable () -> Unit)?, last: Boolean) {
    val ctx = LocalFilmCards.current
    val film = rememberLinkedFilm(link, ctx?.client)
    // With no FilmCards provided, facts stays null and Poster receives null facts.
    val facts = ctx?.let { rememberFilmFacts(film, it.client) }
    // The click handler is attached only when ctx exists, so without it the row is inert. The
    // bottom padding is 6dp for the last row and 4dp otherwise.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (ctx != null) Modifier.clickable(onClickLabel = "Открыть в «Фильмах»", role = Role.Button) { ctx.open(link) } else Modifier)
            .padding(start = 10.dp, top = 10.dp, end = 14.dp, bottom = if (last) 6.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Poster(facts?.facts, film.title, Modifier.size(44.dp, 64.dp), shape = RoundedCornerShape(8.dp), iconSize = 18.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            AppText(film.title, color = ink, style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Empty parts are dropped before joining with " · ". For example, if line(film)
                // returns "", the label is just "Фильмы" with no leading separator.
                AppText(listOf(line(film), "Фильмы").filter { it.isNotEmpty() }.joinToString(" · "),
                    color = ink.copy(alpha = 0.72f), style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The optional trailing meta slot sits after an 8dp gap, while the label before it
                // takes the remaining width.
                if (meta != null) { Spacer(Modifier.width(8.dp)); meta() }
            }
        }
    }
}

/**
 * Лист пересылки фильма через общий [ForwardSheet]: получателю уходит
 * сообщение со ссылкой на фильм. Если отправка никуда не провалилась —
 * [onSent] получает итог, и лист закрывается.
 */
@Composable
fun FilmShareSheet(client: HappierClient, film: FoundMovie, scope: CoroutineScope, onSent: (String) -> Unit, onDismiss: () -> Unit) {
    val link = remember(film) { FilmLinks.of(film) }
    // The ForwardRef carries a single ForwardedMessage whose text is FilmLinks.message(link).
    // Keying remember on link keeps the same ref across recompositions of the same film.
    val ref = remember(link) { ForwardRef(null, "Фильмы", listOf(ForwardedMessage("Вы", FilmLinks.message(link), true))) }
    val forwarder = LocalForwarder.current
    val facts = rememberFilmFacts(film, client)
    // The sender is rebuilt only when client or forwarder changes. The target is read from the
    // sessions map at send time. If no forwarder is provided for a non-person chat, the send
    // returns an unsuccessful outcome with an explanatory text instead of throwing.
    val sender = remember<suspend (String, ForwardRef, String, ForwardOptions) -> ForwardOutcome>(client, forwarder) {
        { id, ref, body, opts ->
            val target = client.sessions.value[id]
            // Чаты с людьми — напрямую, остальные — через общий пересыльщик.
            if (target != null && People.isChat(target)) client.forwardToPerson(id, ref, body, true)
            else forwarder?.invoke(id, ref, body, opts)
                ?: ForwardOutcome(false, "Не отправлено: этот чат отсюда недоступен", false)
        }
    }
    ForwardSheet(client, null, ref, onDismiss, scope,
        onSent = { r: ForwardMany.Result ->
            val outcome = r.summary()
            if (r.failed.isEmpty()) {
                // The summary is reported and the sheet dismissed only when no recipient failed.
                // After any failure the sheet stays open and onSent is not called.
                onSent(outcome.text)
                onDismiss()
            }
        },
        gifts = true,
        header = {
            CardSurface(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Here client is always non-null, so the header poster always gets facts,
                    // unlike the message row.
                    Poster(facts.facts, film.title, Modifier.size(52.dp, 76.dp), shape = RoundedCornerShape(10.dp), iconSize = 20.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        AppText(film.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The secondary line is omitted entirely when line(film) is empty.
                        line(film).takeIf { it.isNotEmpty() }?.let { meta ->
                            AppText(meta, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        },
        send = sender,
    )
}
