package com.zenmerex.app.ui.plans

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hint

/**
 * A top-level value, so every use passes the same lambda instance across recompositions.
 */
private val withoutDateChipText: @Composable () -> Unit = {
    AppText("Без даты")
}

/**
 * The LazyItemScope receiver lets this be passed directly as item content of a lazy list. The text
 * points to the «Без даты» section above, so it holds only while that section is placed first.
 */
internal val planItemHint: @Composable LazyItemScope.() -> Unit = {
    Hint(
        "С датой пока ничего. Дела без даты — выше, в «Без даты».",
        Modifier.padding(horizontal = 6.dp, vertical = 12.dp),
    )
}

internal val observersIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Visibility, contentDescription = "Наблюдатели")
}

internal val addToPlansIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = "Добавить в планы")
}

private val withoutDateText: @Composable () -> Unit = {
    AppText("Без даты")
}

/**
 * A null description marks the icon as decorative, so accessibility services skip it; the 18.dp
 * size matches the other small icons in this file.
 */
private val inboxIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Inbox,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val allAssistantsText: @Composable () -> Unit = {
    AppText("Все ассистенты")
}

private val todayText: @Composable () -> Unit = {
    AppText("Сегодня")
}

private val todayIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Today,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val tomorrowText: @Composable () -> Unit = {
    AppText("Завтра")
}

private val eventIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Event,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val calendarMonthIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.CalendarMonth,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val inboxIconAlt: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Inbox,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
