package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.update.PackageActivity
import com.zenmerex.app.platform.Tooltip
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.LocalOnGlassPanel
import com.zenmerex.app.ui.panelPart
import com.zenmerex.app.ui.withTick
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.countInk

/** Width of the rail. */
private val RAIL_WIDTH = 84.dp
/**
 * The tab is 8dp narrower than the 84dp rail, leaving 4dp on each side.
 */
private val RAIL_TAB = 76.dp
/**
 * This is both the base label size and the upper size passed to fitLabel, with 7f as the lower
 * size.
 */
private const val RAIL_LABEL_SP = 10.5f

/**
 * The space tabs (only when [onSpace] is set; otherwise a single Chats tab), then Tasks, Inbox and
 * Settings at the bottom; [waiting] counts the tasks that wait for you.
 *
 * [space] is the space lit on this pane (null = none), and [onSpace] switches spaces. Chats hides
 * behind Work: the Work tab is lit only while [space] is Work and [selected] is Chats.
 */
@Composable
fun NavRail(
  selected: RailItem?, attention: Int, unread: Boolean, onSelect: (RailItem) -> Unit,
  modifier: Modifier = Modifier, space: Space? = null, onSpace: ((Space) -> Unit)? = null,
  marks: Map<Space, SpaceMark> = emptyMap(), waiting: Int = 0,
) {
  Column(
    modifier = modifier
      .width(RAIL_WIDTH).fillMaxHeight()
      // Round the trailing corners unless the rail sits on a glass panel.
      .then(if (LocalOnGlassPanel.current) Modifier else Modifier.clip(RoundedCornerShape(topEnd = 20.dp, bottomEnd = 20.dp)))
      .background(panelPart(railColor())).padding(vertical = 10.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The biggest size at which every label fits one line in a tab; shared by all tabs so every
    // label renders identically.
    val labelMeasurer = rememberTextMeasurer()
    // Measuring with SemiBold, the heavier of the two label weights RailTab uses, means the size
    // that fits also fits unselected labels drawn in Medium.
    val baseLabel = railLabelStyle().copy(fontWeight = FontWeight.SemiBold)
    val density = LocalDensity.current
    // Every bar and rail label is measured, and the smallest result wins, so one long label
    // shrinks all of them. Keyed on style and density, so a theme or density change refits.
    val labelSize = remember(baseLabel, density) {
      // The room is 76 − 6 = 70dp, matching the label's 3dp start and end padding in RailTab. At a
      // density of 2 that is 140px.
      val room = with(density) { (RAIL_TAB - 6.dp).toPx() }
      (Space.bar.map { it.label } + RailItem.entries.map { it.label })
        .minOf { fitLabel(labelMeasurer, it, baseLabel, room, RAIL_LABEL_SP, 7f).value }
        .sp
    }

    if (onSpace != null) {
      // The Work tab never calls onSpace. Tapping it selects Chats, and it is lit only when Work
      // is the space and Chats is selected. Other tabs compare space?.tab, so a null space lights
      // none of them.
      Space.bar.forEach { s ->
        val mark = marks[s] ?: SpaceMark.none
        // Chats tucks behind Work: the pane shows chat and is looking at Work — that's "Chats active".
        if (s == Space.Work) RailTab(s.label, s.icon, s.filledIcon, selected = space == s && (selected == RailItem.Chats), onClick = { onSelect(RailItem.Chats) }, labelSize = labelSize, badge = mark.count.takeIf { it > 0 }, dot = mark.dot)
        else RailTab(s.label, s.icon, s.filledIcon, selected = space?.tab == s, onClick = { onSpace(s) }, labelSize = labelSize, badge = mark.count.takeIf { it > 0 }, dot = mark.dot)
      }
    }
    // Without space switching, Chats gets its own tab.
    if (onSpace == null) RailTab(RailItem.Chats.label, RailItem.Chats.icon, Icons.Filled.Home, selected == RailItem.Chats, { onSelect(RailItem.Chats) }, labelSize = labelSize)

    // The weighted spacer takes all spare height, pinning Tasks, Inbox and Settings to the bottom.
    Spacer(Modifier.weight(1f))

    RailTab(RailItem.Tasks.label, RailItem.Tasks.icon, Icons.Filled.TaskAlt, selected == RailItem.Tasks, { onSelect(RailItem.Tasks) }, labelSize = labelSize, badge = waiting.takeIf { it > 0 })
    // A count of zero or less gives no badge. The unread dot shows only when there is no attention
    // count.
    RailTab(RailItem.Inbox.label, RailItem.Inbox.icon, Icons.Filled.Notifications, selected == RailItem.Inbox, { onSelect(RailItem.Inbox) }, labelSize = labelSize, badge = attention.takeIf { it > 0 }, dot = attention == 0 && unread)
    // Package work in flight shows as a dot on Settings.
    val pkgBusy by PackageActivity.busy.collectAsState()
    // Package activity only ever adds a dot here, never a count.
    RailTab(RailItem.Settings.label, RailItem.Settings.icon, Icons.Filled.Settings, selected == RailItem.Settings, { onSelect(RailItem.Settings) }, labelSize = labelSize, dot = pkgBusy > 0)
  }
}

/** Base style for rail labels; the label fit measures against it. */
@Composable
private fun railLabelStyle() = MaterialTheme.typography.labelSmall.copy(fontSize = RAIL_LABEL_SP.sp, lineHeight = 13.sp)

@Composable
private fun RailTab(
  label: String,
  icon: ImageVector,
  filled: ImageVector,
  selected: Boolean,
  onClick: () -> Unit,
  labelSize: TextUnit,
  badge: Int? = null,
  dot: Boolean = false,
) {
  // Label size fixed by the bar (see NavRail) so every tab matches.
  val style = railLabelStyle().copy(fontSize = labelSize)
  // The same accent both tints the selected icon and, at 20% alpha, fills the selected tab.
  val accent = MaterialTheme.colorScheme.primary
  Tooltip(label) {
  Column(
    modifier = Modifier
      .width(RAIL_TAB).heightIn(min = 54.dp).clip(RoundedCornerShape(16.dp))
      // Selection is shown by the accent-tinted tab.
      .background(if (selected) accent.copy(alpha = 0.2f) else Color.Transparent)
      .clickable(onClick = onClick.withTick())
      .semantics {
        // The badge and label texts clear their own semantics, so the tab carries the count
        // itself, e.g. "Inbox: 3". It gives the full number even where the badge shows "99+".
        contentDescription = if (badge != null) "$label: $badge" else label
        this.selected = selected
      }
      .padding(vertical = 6.dp),
    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The badge floats at the icon's top-start corner instead of taking a row, so icons line up
    // across every tab whether or not one has a count.
    Box(Modifier.size(24.dp)) {
      // The icon has no description of its own because the tab's semantics already carry the
      // label.
      Icon(if (selected) filled else icon, null, Modifier.size(24.dp), tint = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant)
      if (badge != null) {
        // Unbounded wrapContentSize lets a wide "99+" pill grow past the 24dp icon box instead of
        // being squeezed to it. The offset of 14dp right and 6dp up places it over the icon's top
        // edge.
        Box(
          Modifier.align(Alignment.TopStart).offset(x = 14.dp, y = (-6).dp)
            .wrapContentSize(Alignment.TopStart, unbounded = true).clip(CircleShape)
            .background(accent).defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
            .padding(horizontal = 4.dp)
            .clearAndSetSemantics {},
          contentAlignment = Alignment.Center,
        ) { AppText(if (badge > 99) "99+" else badge.toString(), color = countInk(), fontSize = 10.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall) }
      } else if (dot) {
        // This is reached only without a badge, so a badge always hides the dot.
        Box(Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-1).dp).size(8.dp).clip(CircleShape).background(accent))
      }
    }
    // Ellipsis remains as a fallback if a label still overflows at the shared fitted size.
    AppText(
      label,
      Modifier.padding(start = 3.dp, top = 3.dp, end = 3.dp).clearAndSetSemantics {},
      color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
      fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
      overflow = TextOverflow.Ellipsis,
      softWrap = false, // one line, ever — never wrap a space name
      maxLines = 1,
      style = style,
    )
  }
  }
}

/** An icon button for a [RailItem]; [badge] takes precedence over [dot]. */
@Composable fun SectionButton(item: RailItem, selected: Boolean, onSelect: (RailItem) -> Unit, badge: Int? = null, dot: Boolean = false) =
  RailIcon(item.label, item.icon, selected, { onSelect(item) }, badge, dot)

/** An icon well with a soft tonal fill when active. */
@Composable
private fun RailIcon(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit, badge: Int? = null, dot: Boolean = false) {
  Tooltip(label) {
  // The outer Box lets the badge or dot overlap the 44dp well without enlarging its click area.
  Box {
    Box(
      Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
        .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
        .clickable(onClick = onClick)
        .semantics { contentDescription = if (badge != null) "$label: $badge" else label },
      contentAlignment = Alignment.Center,
    ) {
      Icon(icon, contentDescription = null, Modifier.size(22.dp),
        tint = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant)
    }
    if (badge != null) {
      Box(Modifier.align(Alignment.TopEnd).offset(x = (-2).dp, y = 4.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary)
        .padding(horizontal = 4.dp)
        .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
      ) { AppText(if (badge > 99) "99+" else badge.toString(), color = countInk(), fontSize = 10.sp, style = MaterialTheme.typography.labelSmall) }
    } else if (dot) {
      Box(Modifier.align(Alignment.TopEnd).offset(x = (-8).dp, y = 9.dp).size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
    }
  }
  }
}

/** The rail's base colour: the theme tokens' rail colour, else the highest surface container. */
@Composable
private fun railColor(): Color = LocalAppTokens.current?.rail ?: MaterialTheme.colorScheme.surfaceContainerHighest
