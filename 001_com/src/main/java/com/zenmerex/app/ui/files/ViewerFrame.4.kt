package com.zenmerex.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/**
 * File-private accessors so state reads and writes go through get()/set(); reading inside a
 * composable still subscribes it to changes.
 */
private fun MutableIntState.get(): Int = intValue
private fun MutableIntState.set(value: Int) { intValue = value }

private fun State<Boolean>.get(): Boolean = value
/**
 * MutableState is a State, so this overload is more specific and wins for mutable receivers; both
 * return the same value.
 */
private fun MutableState<Boolean>.get(): Boolean = value
private fun MutableState<Boolean>.set(value: Boolean) { this.value = value }

/** Заголовок окна: имя + необязательный подзаголовок. */
@Composable
private fun ViewerHeader(title: String, ink: Color, subtitle: String?, faint: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        AppText(title, color = ink, style = MaterialTheme.typography.titleSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null subtitle drops the second line entirely instead of leaving an empty one.
        if (subtitle != null) {
            AppText(subtitle, color = faint, style = MaterialTheme.typography.labelMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Меню просмотрщика, если оно задано. */
@Composable
private fun ViewerMenuHost(
    menu: (@Composable ColumnScope.(onDismiss: () -> Unit) -> Unit)?,
    ink: Color,
    menuOpen: MutableState<Boolean>,
) {
    // With no menu, nothing is composed here.
    if (menu != null) {
        // The lambda passes each Boolean it receives into the caller-owned menuOpen state.
        ViewerMenu(ink, { menuOpen.set(it) }, menu)
    }
}

@Composable
private fun ViewerTopBar(barColor: Color, chrome: ViewerChrome, onClose: () -> Unit, ink: Color) {
    // The strip is fixed at 36.dp, and End arrangement pushes the window buttons to the right
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(barColor),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) { chrome.WindowButtons(onClose, ink) }
}

@Composable
private fun CloseIcon(ink: Color) {
    // The string is the icon's content description for accessibility services.
    Icon(Icons.Outlined.Close, "Закрыть", tint = ink)
}
