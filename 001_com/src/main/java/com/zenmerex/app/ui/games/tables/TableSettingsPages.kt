package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.UnderBars

import kotlinx.coroutines.launch

/** Набор боковой колоды: 18 значков. */
val SIDE_KINDS = listOf('+', '-', '±').flatMap { sign -> (1..6).map { "$sign$it" } }

/** Отсортировано по порядку в `SIDE_KINDS`. */
fun sortedSet(cards: List<String>): List<String> = cards.sortedBy { SIDE_KINDS.indexOf(it) }

/** Надетая колода, если это колода; иначе — классическая. */
fun myDeckOf(prefs: GameSettings): Cosmetic =
    CosmeticCatalog.of(prefs.look?.cards)?.takeIf { it.kind == CosmeticKind.Deck } ?: CosmeticCatalog.CLASSIC_DECK

/** «Набор на столе»: выбор значков боковой колоды. */
@Composable
fun SideSetPage(client: HappierClient, onBack: () -> Unit) {
    val settings by client.accountSettings.collectAsState()
    val prefs = GameSettings.of(settings)
    // Keyed on nothing, so this is read once from the first settings value. Later account updates
    // do not reset the page's list. A null side deck falls back to the default set.
    val set = remember { mutableStateOf(sortedSet(prefs.sideDeck ?: TableCards.DEFAULT_SIDE_DECK)) }
    val failed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val deck = myDeckOf(prefs)
    val art = DeckArt.of(deck.id)

    // Optimistic update: the list changes at once, and `prev` is kept so a failed save can restore
    // what was shown before.
    fun save(next: List<String>) {
        val prev = set.value
        // Each new attempt clears the earlier error before the request runs.
        set.value = sortedSet(next); failed.value = false
        scope.launch {
            val ok = runCatching {
                // A null fetch throws here, so it counts as a failed save.
                val u = requireNotNull(client.fetchAccountSettings())
                // The merge builds on freshly fetched settings rather than the collected value, so
                // it starts from the server's current state.
                val merged = GameSettings.setSideSet(u, GameSettings.of(u).copy(sideDeck = sortedSet(next)))
                // A response that is not ok throws, which makes `runCatching` report failure and
                // triggers the rollback.
                check(client.patchAccountSettings { merged }.ok)
            }.isSuccess
            if (!ok) { set.value = prev; failed.value = true }
        }
    }

    UnderBars(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        topBar = {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Назад") }
                AppText("Набор на столе", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Предпросмотр набора на текущей колоде.
            SideSetPreview(set.value, deck, art, modifier = Modifier.padding(horizontal = 12.dp))
            Help(
                "На бок уходит случайный значок из этого набора, когда фишка становится боком. " +
                    "Положи любой — обычный или «свой»: фото, узор или свой дизайн. Легендарные колоды подходят целиком. " +
                    "Сумма бросков считается по значению, поэтому сменивший набор не меняет свои шансы.",
            )
            if (failed.value) Warn("Не сохранилось — попробуй ещё раз.")

            // Computed once from the current settings value, so cards unlocked while the page is
            // open do not appear until it is recomposed afresh.
            val own = remember { CosmeticCatalog.sideCards(UserChoices.unlocked(client.accountSettings.value)) }
            // Обычные значки + свои.
            val cards = SIDE_KINDS + own.map { it.kind }
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                cards.forEach { kind ->
                    val on = kind in set.value
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // The row only adds a kind that is not already selected, so the list
                            // never holds duplicates from here.
                            if (on) set.value.filter { it != kind }.let(::save)
                            else save(set.value + kind)
                        }.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null handler leaves the checkbox display-only; the row's `clickable`
                        // does the toggling.
                        Checkbox(checked = on, onCheckedChange = null)
                        Spacer(Modifier.width(10.dp))
                        NumberTile(kind, deck, size = 28, art = art)
                        Spacer(Modifier.width(10.dp))
                        AppText(kind, fontWeight = FontWeight.SemiBold)
                        AppText(" ${sideMeaning(kind)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

private fun sideMeaning(kind: String): String {
    // A tail that does not parse gives 0. For example, "-4" reads "мин. 4", "-1" reads "ход
    // вперёд", and "±3" reads "−3…+3".
    val n = kind.drop(1).toIntOrNull() ?: 0
    return when (kind[0]) { '-' -> if (n == 1) "ход вперёд" else "мин. $n" '+' -> "+$n" else -> "−$n…+$n" }
}

// ───────── Вспомогательное ─────────
private fun copiesWord(n: Int) = when (n) { 2 -> "двух" else -> "$n" }
@Composable private fun SectionHead(title: String, note: String?) {
    Row(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom) {
        AppText(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall)
        if (note != null) AppText(note, Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable private fun Warn(text: String) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        AppText(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
