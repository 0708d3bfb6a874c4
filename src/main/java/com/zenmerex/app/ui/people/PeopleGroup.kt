package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.chat.BubbleAuthor

val AuthorPhoto = 34.dp

private val AuthorInset = 8.dp

fun membersLine(n: Int): String = "$n ${ruPlural(n, "участник", "участника", "участников")}"

fun typingLine(names: List<String>): String {
    // Blank and repeated names are dropped before counting, so four distinct names give "A, B и
    // ещё 2".
    val n = names.filter { it.isNotBlank() }.distinct()
    return when {
        n.isEmpty() -> "печатает…"
        n.size == 1 -> "${n[0]} печатает…"
        n.size == 2 -> "${n[0]} и ${n[1]} печатают…"
        n.size == 3 -> "${n[0]}, ${n[1]} и ${n[2]} печатают…"
        else -> "${n[0]}, ${n[1]} и ещё ${n.size - 2} печатают…"
    }
}

/** Имена тех, кто сейчас печатает — из карты, где по каждому id таймштамп окончания.
 *  Id отсортированы; пустые и неизвестные имена пропускаются. */
fun typerNames(typers: Map<String, Long>?, now: Long, nameOf: (String) -> String?): List<String> {
    // An entry whose end time equals now already counts as finished. A null map gives an empty
    // list.
    val live = (typers ?: emptyMap()).filterValues { it > now }.keys
    return live.sorted().mapNotNull { nameOf(it)?.takeIf(String::isNotBlank) }
}

fun memberLine(m: People.Member, myId: String?): String? = when {
    m.id == myId -> "это вы"
    // With no role label and no lead flag this yields an empty string, not null.
    m.assistant -> listOfNotNull(People.roleLabel(m), if (m.lead) "ведёт группу" else null).joinToString(", ")
    else -> m.username.takeIf { it.isNotBlank() }?.let { "@$it" }
}

/** Автор входящего сообщения в группе: имя в цвете ника (светлый тон на тёмном фоне)
 *  и роль участника, если он известен. */
@Composable
fun groupAuthor(m: People.Message, name: String, member: People.Member?): BubbleAuthor {
    // Without fromId the tone comes from the name, so one name keeps one colour.
    val tone = personTone(m.fromId ?: name)
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return BubbleAuthor(name, if (dark) tone.light else tone.dark, member?.let(People::roleLabel))
}

/** Ряд «автор + его bubble»: слева место под аватар размером [AuthorPhoto], сам аватар
 *  рисуется только при `last`. Без автора bubble выводится без отступа. */
@Composable
fun AuthorRow(who: Pair<String, String>?, last: Boolean, bubble: @Composable (Modifier, Dp) -> Unit) {
    if (who == null) { bubble(Modifier, 0.dp); return }
    Row(Modifier.fillMaxWidth().padding(start = AuthorInset), verticalAlignment = Alignment.Bottom) {
        // The box keeps its size even when no avatar is drawn, so bubbles in a run line up.
        Box(Modifier.size(AuthorPhoto), contentAlignment = Alignment.TopStart) {
            if (last) PersonAvatar(who.second, who.first, AuthorPhoto)
        }
        // The bubble gets its start offset as AuthorPhoto plus AuthorInset (34 + 8 = 42 dp).
        bubble(Modifier.weight(1f), AuthorPhoto + AuthorInset)
    }
}
