package com.zenmerex.app.ui.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText

import java.time.LocalDate

/**
 * Авторы пунктов плана для поддерева; по умолчанию — [PlanAuthors.NONE].
 */
val LocalPlanAuthors = compositionLocalOf { PlanAuthors.NONE }

/**
 * Собирает [PlanAuthors] из живого списка сессий и настроек аккаунта, ключ — id сессии.
 * Пересчитывается, когда меняются сессии или настройки.
 */
@Composable
fun rememberPlanAuthors(client: HappierClient): PlanAuthors {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Keyed on both values, so the map is rebuilt only when the sessions or the settings change.
    // associateBy keeps the last assistant for a repeated session id.
    return remember(sessions, settings) {
        PlanAuthors(Assistants.list(sessions.values, settings).associateBy { it.session.id })
    }
}

/** Отдаёт поддереву [content] авторов через [LocalPlanAuthors]. */
@Composable
fun ProvidePlanAuthors(client: HappierClient, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPlanAuthors provides rememberPlanAuthors(client), content = content)
}

/** Лицо автора: силуэт «это я» в круге или аватар ассистента. */
@Composable
fun AuthorFace(author: PlanAuthor, size: Dp = 16.dp) {
    if (author.me)
        Box(
            Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Person,
                null,
                Modifier.size(size * 0.7f),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    else AssistantAvatar(author.name, author.pack, size)
}

/**
 * Строка «кто и когда последним изменил»: лицо и имя последнего редактора, время изменения и
 * необязательный хвост [extra]. [today] — день, от которого считаются относительные даты.
 */
@Composable
fun PlanByline(
    item: PlanItem,
    today: LocalDate,
    modifier: Modifier = Modifier,
    /** Хвост после времени. */
    extra: String? = null,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Without a ProvidePlanAuthors above, this reads from PlanAuthors.NONE.
    val author = LocalPlanAuthors.current.of(PlanTime.editor(item))
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        AuthorFace(author)
        Spacer(Modifier.width(6.dp))
        AppText(
            listOfNotNull(author.name, PlanTime.changedWords(item.updatedAt, today), extra)
                .joinToString(" · "),
            color = color,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Полная история пункта: кто создал и кто последним изменил.
 *
 * Если создатель и редактор совпадают и изменение было меньше чем через минуту после создания,
 * показывается одна строка «создано и изменено».
 */
@Composable
fun PlanAuthorship(
    item: PlanItem,
    today: LocalDate,
    modifier: Modifier = Modifier,
) {
    val authors = LocalPlanAuthors.current
    val maker = authors.of(PlanTime.creator(item))
    val editor = authors.of(PlanTime.editor(item))
    // Both conditions must hold: the same author, and updatedAt less than 60_000 after createdAt.
    // With millisecond timestamps that is one minute, e.g. 45_000 apart gives one line and 60_000
    // gives two. A negative gap also counts as the same.
    val same = PlanTime.creator(item) == PlanTime.editor(item)
        && item.updatedAt - item.createdAt < 60_000L

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (same) {
            // Only the update time is shown, and the creator's face and name are used, since here
            // creator and editor are the same.
            Line(maker, "создано и изменено ${PlanTime.changedWords(item.updatedAt, today)}")
        } else {
            // The latest change comes first, and the creation line follows 4dp below.
            Line(editor, "изменено ${PlanTime.changedWords(item.updatedAt, today)}")
            Line(maker, "создано ${PlanTime.changedWords(item.createdAt, today)}", Modifier.padding(top = 4.dp))
        }
    }
}

/** Одна строка истории: лицо автора, имя и [words]. */
@Composable
private fun Line(author: PlanAuthor, words: String, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        AuthorFace(author)
        Spacer(Modifier.width(6.dp))
        // Unlike PlanByline, a history line may wrap to two lines before it is cut off.
        AppText(
            "${author.name} · $words",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
