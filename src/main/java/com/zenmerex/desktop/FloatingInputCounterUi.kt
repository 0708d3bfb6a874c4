package com.zenmerex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mouse
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.BentoTile
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.floatingGlass

/**
 * Бейдж счётчика ввода в плавающем окне, по центру строки. При узком окне переключается
 * на режим в две строки, чтобы не обрезать лейблы.
 */
@Composable
fun FloatingInputBadge(s: InputCounterSnapshot) {
    // Parts are merged into one semantics node with a single description, so screen readers hear
    // one phrase; the icons pass null for that reason.
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(40.dp)
            .semantics(mergeDescendants = true) { contentDescription = FloatingCounterPresentation.description(s) },
        contentAlignment = Alignment.Center,
    ) {
        // Below 150dp the one-line pill would clip its labels, so the narrow variant stacks each
        // part on its own line.
        if (maxWidth >= 150.dp) {
            // В одну строку: компактная «таблетка» со стеклом.
            Row(
                Modifier.height(26.dp).floatingGlass(shape = RoundedCornerShape(13.dp), elevation = 4.dp).padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each part is an icon and text pair; the icon both draws the part and marks which
                // one it is.
                FloatingCounterPresentation.badgeParts(s).forEach { (icon, text) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                        // The keyboard part is found by comparing its icon and gets the primary
                        // colour. Tabular digits ("tnum") keep the pill from changing width as the
                        // counts tick.
                        AppText(text, color = if (icon == Icons.Outlined.Keyboard) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp, maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"))
                    }
                }
            }
        } else FloatingInputBadgeNarrow(s)
    }
}

/** Узкий бейдж: каждая часть в своей строке, чтобы ничего не обрезалось. */
@Composable
private fun FloatingInputBadgeNarrow(s: InputCounterSnapshot) {
    // Same 40dp height as the wide box, so switching modes does not shift the layout below.
    Surface(Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(20.dp), shadowElevation = 2.dp, color = cardColor()) {
        Column(Modifier.padding(horizontal = 6.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Tabular digits here too, so stacked numbers stay aligned.
            val mono = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum")
            FloatingCounterPresentation.badgeParts(s).forEach { (icon, text) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    AppText(text, modifier = Modifier.padding(start = 3.dp), color = if (icon == Icons.Outlined.Keyboard) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, style = mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Блок настроек «Счётчик нажатий»: включить подсчёт, оба устройства сразу, под аватаром — раздельно
 * (выбор мышь/клавиатура), отдельная реакция «печатает», сброс.
 */
@Composable
fun FloatingInputCounterSettings(prefs: DesktopPrefs, account: String) {
    val counters = prefs.inputCounters
    // Keyed on counters and account so a different account starts observing its own snapshot
    // instead of keeping the old one.
    val snap by remember(counters, account) { counters.observe(account) }.collectAsState()
    var underOpen by remember { mutableStateOf(false) }
    // Runs once per account when the block enters composition, and again only when the account
    // changes.
    LaunchedEffect(account) { counters.tick(account) }
    // The today tiles appear only while counting is enabled.
    if (snap.enabled) {
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Сегодняшние значения сразу видны числом.
            BentoTile("Мышь сегодня", Modifier.weight(1f), Icons.Outlined.Mouse, Hue.Blue, value = FloatingCounterPresentation.exact(snap.today.mouse))
            BentoTile("Клавиатура сегодня", Modifier.weight(1f), Icons.Outlined.Keyboard, Hue.Violet, value = FloatingCounterPresentation.exact(snap.today.keys))
        }
    }
    Group("Счётчик нажатий") {
        // A present issue replaces the privacy note as the subtitle.
        val issue = snap.issue ?: "Только сколько раз нажато — на этом компьютере, без букв, сочетаний и отправки в сеть"
        // The switch is enabled only when there is no issue. After configuring, floatingVersion is
        // incremented so observers of that value see a change.
        SwitchRow("Считать нажатия", issue, snap.enabled, Icons.Outlined.Mouse, snap.issue == null, Hue.Blue, onChange = { v -> counters.configure(account, enabled = v); prefs.floatingVersion.value = prefs.floatingVersion.value + 1 })
        if (snap.enabled) {
            val parts = buildList {
                if (snap.showMouse) add("Мышь")
                if (snap.showKeyboard) add("Клавиатура")
            }
            // Both shown gives "Мышь и клавиатура", one shown gives that one's name, and none
            // gives "Ничего".
            NavRow("Под аватаром", icon = Icons.Outlined.Badge, status = if (snap.showMouse && snap.showKeyboard) "Мышь и клавиатура" else parts.firstOrNull() ?: "Ничего", hue = Hue.Grey, onClick = { underOpen = true })
            SwitchRow("Реагировать на набор текста", null, prefs.floatingTypingReaction, Icons.Outlined.Keyboard, hue = Hue.Pink, onChange = { prefs.floatingTypingReaction = it })
            // Shown only once counted differs from total. The start-day prefix appears only when
            // since is positive, so zero means no start day is shown.
            if (snap.counted != snap.total) ItemRow("С начала отсчёта", (if (snap.since > 0) "с ${FloatingCounterPresentation.sinceDay(snap.since)} · " else "") + "мышь ${FloatingCounterPresentation.exact(snap.counted.mouse)} · клавиатура ${FloatingCounterPresentation.exact(snap.counted.keys)}", Icons.Outlined.Flag, hue = Hue.Grey)
            // Hidden while the all-time totals equal today's, where it would repeat the tiles.
            if (snap.total != snap.today) ItemRow("За всё время", "мышь ${FloatingCounterPresentation.exact(snap.total.mouse)} · клавиатура ${FloatingCounterPresentation.exact(snap.total.keys)}", Icons.Outlined.History, hue = Hue.Grey)
            ActionRow("Начать отсчёт заново", Icons.Outlined.RestartAlt, subtitle = "Число под аватаром начнётся с нуля", onClick = { counters.reset(account) })
            snap.nativeStatus?.let { status -> AppText(status, Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall) }
        }
    }
    // The sheet stays open until dismissed, and underOpen is not keyed on the account.
    if (underOpen) AdaptiveSheet(onDismiss = { underOpen = false }) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            AppText("Под аватаром", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
            Group(body = "Под аватаром — сколько раз нажато с начала отсчёта. Если показывать одно, после «Начать отсчёт заново» рядом появится Σ — сколько за всё время.") {
                SwitchRow("Мышь", null, snap.showMouse, onChange = { counters.configure(account, showMouse = it) })
                SwitchRow("Клавиатура", null, snap.showKeyboard, onChange = { counters.configure(account, showKeyboard = it) })
            }
        }
    }
}
