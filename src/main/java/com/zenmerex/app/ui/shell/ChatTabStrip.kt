/*
 * Draws one window's horizontal, scrollable tab strip and turns drags of tabs and chats into
 * callbacks. As each tab is laid out, ChatTabStrip records its root bounds. The drop target passes
 * those bounds to dropIndex twice: while a drag hovers, to place a DropMark, and on release, to
 * get the landing index. Drag payloads are strings prefixed "chat:" or "tab:". A tab payload
 * carries a token that TabDrag.find resolves, and TabDrag.current is cleared whenever a drag from
 * this strip ends. tabTitle and StripTab supply each tab's caption and look.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.appDragSource
import com.zenmerex.app.platform.appDropTarget
import com.zenmerex.app.platform.onMiddleClick
import com.zenmerex.app.platform.pointerOutsideAppWindows

/** A tab's caption: its focused pane's title, with the count of the other panes beside it. */
fun tabTitle(tab: ChatTab, titleOf: (String) -> String): String {
    // A tab with three leaves gives more = 2 and a caption like "Title +2". With one leaf, more is
    // 0 and the caption is the bare title.
    val more = tab.panes.leaves.size - 1
    val title = titleOf(tab.panes.focusedLeaf.chat)
    return if (more > 0) "$title +$more" else title
}

/** Where a drop at root x [x] lands among tabs laid out at [bounds]: the count of tabs whose middle is left of it. */
internal fun dropIndex(bounds: List<Rect>, x: Float): Int = bounds.count { it.center.x < x }

/**
 * The row of tabs of one window. A tab is picked by a click, closed by its cross or a middle
 * click, and dragged: within the strip it moves, onto another window's strip or pane grid it
 * goes there, and released outside every window it is torn off ([onSpawnTab]). Tabs and chats
 * dragged in from elsewhere land at the drop point; a chat dropped onto a tab opens in it.
 *
 * @param model this window's identity for tab drags
 * @param onAssign open a chat in a tab's focused pane; null opens it in a new tab
 * @param onTabDrag a dragged tab dropped at an index, and whether it came from this strip
 * @param onSpawn a tab taken by another window leaves this one
 * @param capabilities whether a tab dragged in may be taken here
 */
@Composable
fun ChatTabStrip(
    tabs: ChatTabs,
    model: Any,
    titleOf: (String) -> String,
    onSelect: (Int) -> Unit,
    onClose: (Int) -> Unit,
    onNew: () -> Unit,
    onAssign: (Int?, String) -> Unit,
    onTabDrag: (ChatTab, Int, Boolean) -> Unit,
    onSpawn: (Int) -> Unit,
    onSpawnTab: (ChatTab) -> Unit,
    onAddChat: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
    capabilities: (ChatTab) -> Boolean = { true },
) {
    // Root bounds of each tab, by id, for placing drops.
    val bounds = remember { mutableStateMapOf<Int, Rect>() }
    // Gap index the current drag hovers over, from 0 (before the first tab) to tabs.size (after
    // the last). It is null when no acceptable drag is over the strip, and it decides where
    // DropMark is drawn.
    var hoverAt by remember { mutableStateOf<Int?>(null) }
    // A lambda, so the map is read when a drag moves or drops. It lists bounds in current tab
    // order and skips tabs not yet measured. Example: centers at x 50, 150 and 250 with a drop at
    // x 180 give index 2, between the second and third tabs.
    val ordered = { tabs.tabs.mapNotNull { bounds[it.id] } }
    // Chats are always accepted. A tab is accepted only while its token still resolves and
    // capabilities allows that tab here.
    val accept: (String) -> Boolean = { p ->
        p.startsWith("chat:") || (p.startsWith("tab:") && TabDrag.find(p.removePrefix("tab:"))?.tab?.let(capabilities) == true)
    }
    // The hover callback gets a null payload or position when the drag leaves, which clears the
    // mark.
    Row(
        modifier
            .appDropTarget(accept, { p, at -> hoverAt = if (p != null && at != null) dropIndex(ordered(), at.x) else null }) { p, at ->
                val index = dropIndex(ordered(), at.x)
                if (p.startsWith("chat:")) {
                    val chat = p.removePrefix("chat:")
                    // A chat dropped onto a tab opens there; between tabs it becomes a tab of its own.
                    val onto = tabs.tabs.firstOrNull { bounds[it.id]?.contains(at) == true }
                    // contains tests the drop point against each tab's recorded root bounds, so a
                    // chat that lands in the spacing between tabs goes to onAddChat at the gap
                    // index.
                    if (onto != null) onAssign(onto.id, chat) else onAddChat(chat, index)
                    true
                } else {
                    // If the token no longer resolves, the drop is refused by returning false.
                    val d = TabDrag.find(p.removePrefix("tab:")) ?: return@appDropTarget false
                    // Identity comparison: the drag counts as local only if it was started with
                    // this same model object.
                    val local = d.window === model
                    // Taking it releases the tab from another window; from this one it only moves.
                    onTabDrag(d.take(model), index, local)
                    // Returning true reports the drop as handled.
                    true
                }
            }
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A DropMark before tab i shows that a drop would land just ahead of it.
        tabs.tabs.forEachIndexed { i, tab ->
            if (hoverAt == i) DropMark()
            StripTab(
                title = tabTitle(tab, titleOf),
                active = tab.id == tabs.activeTab.id,
                onClick = { onSelect(tab.id) },
                onClose = { onClose(tab.id) },
                modifier = Modifier
                    .onGloballyPositioned { bounds[tab.id] = it.boundsInRoot() }
                    .appDragSource(
                        { "tab:" + TabDrag.start(model, tab) { onSpawn(tab.id) }.token },
                        { dropped ->
                            val d = TabDrag.current
                            // An untaken drag released outside the app's windows tears the tab off.
                            if (d != null && d.window === model && d.tab.id == tab.id && !d.taken && !dropped && pointerOutsideAppWindows()) {
                                // This fires only when the ending drag belongs to this window and
                                // this tab, was not taken by another strip, was not dropped on a
                                // target, and the pointer is outside every app window.
                                onSpawnTab(tab)
                            }
                            // Cleared after every drag end, whatever the outcome, so a later drop
                            // or drag end never finds this drag still current.
                            TabDrag.current = null
                        },
                    ),
            )
        }
        // The trailing mark covers a drop after the last tab, where dropIndex equals the tab
        // count.
        if (hoverAt == tabs.tabs.size) DropMark()
        // The add button comes after all tabs and any trailing mark, so it always sits at the
        // strip's end.
        IconButton(onClick = onNew, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Add, contentDescription = "Новая вкладка", modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * One tab pill. The active tab gets the surface color and the others a lower container color. A
 * click selects the tab, while a middle click or the cross closes it, and its width is capped at
 * 220dp.
 */
@Composable
private fun StripTab(title: String, active: Boolean, onClick: () -> Unit, onClose: () -> Unit, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) colors.surface else colors.surfaceContainerLow)
            .clickable(onClick = onClick)
            .onMiddleClick(onClose)
            .padding(start = 10.dp, end = 2.dp)
            .widthIn(max = 220.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill = false lets a long title shrink and end in an ellipsis inside the
        // width cap, so the close button always keeps its room. A short title takes only its own
        // width.
        Text(
            title,
            style = MaterialTheme.typography.labelLarge,
            color = if (active) colors.onSurface else colors.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Закрыть вкладку", modifier = Modifier.size(14.dp))
        }
    }
}

/** Where a dragged tab or chat would land. */
@Composable
private fun DropMark() {
    // A thin 3dp bar in the theme's primary color that sits in the row between tabs.
    Box(Modifier.size(width = 3.dp, height = 24.dp).background(MaterialTheme.colorScheme.primary))
}
