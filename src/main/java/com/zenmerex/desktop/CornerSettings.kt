/*
 * Builds the desktop settings section for corner notifications and the screen diagram used to pick
 * the corner. CornerNoticesGroup copies the current DesktopPrefs values into local Compose state
 * once, draws its rows from that state, and on each change writes the new value to both the state
 * and prefs. It then asks the CornerPopups instance, when one is given, to clear, relayout or
 * retime. CornerPicker holds no state: it draws four corner targets from selected and count and
 * reports taps through onSelect, leaving storage to its caller.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Filter3
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.WebAsset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.fieldColor
import com.zenmerex.app.ui.theme.LocalAppTokens

/**
 * Раздел «На компьютере» в настройках.
 *
 * Переключатель «Уведомления в углу экрана» всегда виден. При включении
 * появляются настройки уголка: куда ставить, сколько показывать сообщений
 * сразу и как долго. При выключении — переключатель уведомлений Windows.
 */
@Composable
internal fun CornerNoticesGroup(prefs: DesktopPrefs, corner: CornerPopups?) {
    // The remember blocks read prefs only on first composition and have no key. After that, the
    // local vars are what the rows draw from, and every handler below updates both the var and the
    // pref so the two stay in step.
    var on by remember { mutableStateOf(prefs.cornerNotices) }
    var where by remember { mutableStateOf(prefs.cornerPosition) }
    var count by remember { mutableStateOf(prefs.cornerCount) }
    var seconds by remember { mutableStateOf(prefs.cornerShowSeconds) }
    var native by remember { mutableStateOf(prefs.nativeNotifications) }

    // The footer exists only while corner notices are off, because it refers to Windows
    // notifications, which are the ones in use then.
    Group(
        title = "На компьютере",
        footer = if (on) null else
            "Звук и экран блокировки — в Параметрах Windows → Система → Уведомления.",
    ) {
        SwitchRow(
            title = "Уведомления в углу экрана",
            subtitle = "Выключите — будут уведомления Windows",
            checked = on,
            icon = Icons.Outlined.WebAsset,
            hue = Hue.Violet,
        ) {
            // Switching off also clears any popups already shown in the corner. When corner is
            // null, only the state and the pref change.
            on = it
            prefs.cornerNotices = it
            if (!it) corner?.clear()
        }
        // This branch decides which rows exist: corner settings when on, the Windows switch when
        // off. Toggling swaps them on the next recomposition.
        if (on) {
            RowDivider()
            // Moving the corner calls relayout(true), while changing the count below calls
            // relayout() with no argument.
            CornerPicker(
                selected = where,
                count = count,
                onSelect = {
                    where = it
                    prefs.cornerPosition = it
                    corner?.relayout(true)
                },
            )
            RowDivider()
            // The options run from 1 to 5, but CornerPicker draws at most three bars, so 4 and 5
            // look the same as 3 in the diagram.
            PickerRow(
                title = "Сколько показывать сразу",
                value = count,
                options = (1..5).map { Option(it, "$it") },
                icon = Icons.Outlined.Filter3,
                hue = Hue.Green,
            ) {
                count = it
                prefs.cornerCount = it
                corner?.relayout()
            }
            RowDivider()
            PickerRow(
                title = "Сколько показывать",
                value = seconds,
                options = CornerStack.SHOW_CHOICES.map {
                    Option(it, if (it == 0) "Пока не закрою" else "$it секунд")
                },
                icon = Icons.Outlined.Timer,
                hint = "Наведите мышь — окошко подождёт",
                hue = Hue.Amber,
            ) {
                // retime is called only after the pref is written, mirroring the order used by the
                // other handlers.
                seconds = it
                prefs.cornerShowSeconds = it
                corner?.retime()
            }
        } else {
            RowDivider()
            SwitchRow(
                title = "Уведомления Windows",
                subtitle = "С кнопками «Разрешить» и «Отклонить». " +
                        "Выключите — будут простые всплывающие из трея",
                checked = native,
                icon = Icons.Outlined.Notifications,
                hue = Hue.Blue,
            ) {
                // This switch only saves the pref. It makes no call on corner.
                native = it
                prefs.nativeNotifications = it
            }
        }
    }
}

/**
 * Схема экрана с четырьмя углами: в выбранном углу — стопка из [count]
 * плашек (от одной до трёх), в остальных — пустая рамка.
 */
@Composable
fun CornerPicker(selected: Corner, count: Int, onSelect: (Corner) -> Unit) {
    // Uses the app token accent when LocalAppTokens provides one, otherwise the theme's primary
    // colour.
    val accent = LocalAppTokens.current?.accent ?: MaterialTheme.colorScheme.primary
    // One frame colour serves three places: the outer border, the taskbar strip at 35% of its
    // alpha, and the outline of empty slots at 60%.
    val frame = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppText(
            "Где показывать",
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The 248×156 outer box minus 6dp padding on each side leaves a 236×144 inner screen for
        // the four slots.
        Box(
            modifier = Modifier
                .size(248.dp, 156.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(frame)
                .padding(6.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(5.dp))
                    .background(fieldColor()),
            ) {
                // нижняя кромка — панель задач, чтобы было понятно, где экран
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(12.dp)
                        .background(frame.copy(alpha = 0.35f)),
                )
                // четыре угла: в выбранном — стопка плашек, в остальных — пустая рамка
                Corner.entries.forEach { corner ->
                    val on = corner == selected
                    // Used as an expression, this when must cover every Corner value, so any new
                    // value needs its own branch here.
                    val align = when (corner) {
                        Corner.TopLeft -> Alignment.TopStart
                        Corner.TopRight -> Alignment.TopEnd
                        Corner.BottomLeft -> Alignment.BottomStart
                        Corner.BottomRight -> Alignment.BottomEnd
                    }
                    // Slots sit 4dp from the outer edges. Bottom slots sit 16dp up to clear the
                    // 12dp taskbar strip plus a 4dp gap. Vertically, a top slot takes 4+56=60dp
                    // and a bottom one 56+16=72dp, 132dp in all, which fits within 144dp.
                    // Horizontally, two 88dp slots plus 8dp of padding fit within 236dp.
                    // selectable with Role.RadioButton and the corner title make each slot act as
                    // one choice of a radio group.
                    Box(
                        modifier = Modifier
                            .align(align)
                            .padding(
                                start = if (corner.left) 4.dp else 0.dp,
                                top = if (corner.top) 4.dp else 0.dp,
                                end = if (corner.left) 0.dp else 4.dp,
                                bottom = if (corner.top) 0.dp else 16.dp,
                            )
                            .size(88.dp, 56.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .selectable(on, role = Role.RadioButton) { onSelect(corner) }
                            .semantics { contentDescription = corner.title },
                        contentAlignment = align,
                    ) {
                        if (on) {
                            Column(
                                modifier = Modifier.padding(4.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The count is clamped for drawing only: 0 still shows one bar and
                                // 5 shows three, while onSelect and prefs are untouched.
                                repeat(count.coerceIn(1, 3)) {
                                    Box(
                                        modifier = Modifier
                                            .size(52.dp, 12.dp)
                                            .clip(RoundedCornerShape(3.dp))
                                            .background(accent),
                                    )
                                }
                            }
                        } else {
                            // An unselected slot shows a single outlined bar in the same 52×12
                            // size and position as a stack bar, so selecting it does not shift the
                            // layout.
                            Box(
                                modifier = Modifier
                                    .padding(4.dp)
                                    .size(52.dp, 12.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .border(1.dp, frame.copy(alpha = 0.6f), RoundedCornerShape(3.dp))
                                    .background(Color.Transparent),
                            )
                        }
                    }
                }
            }
        }
        // The selected corner's title is repeated under the diagram as a text label.
        AppText(
            selected.title,
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
