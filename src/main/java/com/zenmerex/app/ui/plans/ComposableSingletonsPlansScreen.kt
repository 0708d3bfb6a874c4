/*
 * Supplies fixed pieces of a plans screen as private composables: Russian captions drawn through
 * AppText, Material outlined icons, and one Hint meant for a lazy list item. Labelled icons keep a
 * contentDescription for screen readers, while unlabelled ones are fixed at 18 dp.
 */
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
 * As a LazyItemScope extension, this can only be called inside a lazy list item. The Hint says
 * nothing is dated yet and points to the undated section above, with 6 dp side and 12 dp vertical
 * padding.
 */
@Composable
private fun LazyItemScope.PlansHintItem() {
    Hint(
        "С датой пока ничего. Дела без даты — выше, в «Без даты».",
        Modifier.padding(horizontal = 6.dp, vertical = 12.dp),
    )
}

@Composable
private fun WatchersIcon() {
    Icon(Icons.Outlined.Visibility, contentDescription = "Наблюдатели")
}

@Composable
private fun AddToPlansIcon() {
    Icon(Icons.Outlined.Add, contentDescription = "Добавить в планы")
}

@Composable
private fun NoDateText() {
    AppText("Без даты")
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
@Composable
private fun InboxIcon() {
    Icon(Icons.Outlined.Inbox, contentDescription = null, modifier = Modifier.size(18.dp))
}

@Composable
private fun AllAssistantsText() {
    AppText("Все ассистенты")
}

@Composable
private fun TodayText() {
    AppText("Сегодня")
}

@Composable
private fun TodayIcon() {
    Icon(Icons.Outlined.Today, contentDescription = null, modifier = Modifier.size(18.dp))
}

@Composable
private fun TomorrowText() {
    AppText("Завтра")
}

@Composable
private fun EventIcon() {
    Icon(Icons.Outlined.Event, contentDescription = null, modifier = Modifier.size(18.dp))
}

@Composable
private fun CalendarMonthIcon() {
    Icon(Icons.Outlined.CalendarMonth, contentDescription = null, modifier = Modifier.size(18.dp))
}

/**
 * Renders the same caption as NoDateText, so editing one leaves the other unchanged.
 */
@Composable
private fun NoDateTextSecond() {
    AppText("Без даты")
}

@Composable
private fun InboxIconSecond() {
    Icon(Icons.Outlined.Inbox, contentDescription = null, modifier = Modifier.size(18.dp))
}
