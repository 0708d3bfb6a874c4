/*
 * Exercises the rules of ChatTabs and ChatPanes. Every operation returns a result value, and each
 * test compares it against the original it kept. A tab holds a ChatPanes tree whose leaves each
 * show a chat, with one focused leaf. The tests read chat names from each tab's focused leaf, or
 * from the leaves in order. A null result marks a refused operation, such as closing the last tab
 * or a tab taking itself.
 */
package com.zenmerex.app.ui.shell

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The shell's rules for tabs and panes: moves, closes, drops between windows, navigation. */
class ShellTabRulesTest {
    /**
     * Three tabs showing a, b and c in that order. The active one is only relied on where select
     * sets it.
     */
    private fun three() = ChatTabs.single("a").add(ChatPanes.single("b")).add(ChatPanes.single("c"))

    /**
     * Lists each tab's focused chat in row order, for example [a, b, c] for three().
     */
    private fun chats(t: ChatTabs) = t.tabs.map { it.panes.focusedLeaf.chat }

    @Test
    fun movingATabReordersTheRowAndKeepsTheActiveOne() {
        val t = three()
        // Moving the tab at index 2 to index 0 turns a, b, c into c, a, b. The active tab is
        // compared by id, not by position.
        val moved = t.move(t.tabs[2].id, 0)
        assertEquals(listOf("c", "a", "b"), chats(moved))
        assertEquals(t.activeTab.id, moved.activeTab.id)
    }

    @Test
    fun closingTheActiveTabSelectsItsNeighbourAndTheLastTabCannotGo() {
        val t = three().select(1)
        // Closing index 1 (the active b) leaves a and c, and the neighbour c becomes active. The
        // !! asserts that the close was allowed.
        val closed = t.close(1)!!
        assertEquals("c", closed.activeTab.panes.focusedLeaf.chat)
        assertNull(ChatTabs.single("a").close(0))
    }

    @Test
    fun stepWrapsAroundTheRow() {
        val t = three().select(0)
        // From index 0, one step back wraps around to the last tab, c.
        assertEquals("c", t.step(-1).activeTab.panes.focusedLeaf.chat)
    }

    @Test
    fun anEdgeDropSplitsAndClosingThePaneGivesTheRestTheFocus() {
        // Dropping b on the right edge of pane 0 places it after a and moves the focus to the new
        // pane.
        val split = ChatPanes.single("a").split(0, DropSide.Right, "b")
        assertEquals(listOf("a", "b"), split.leaves.map { it.chat })
        assertEquals("b", split.focusedLeaf.chat)
        val back = split.close(split.focused)
        assertEquals(listOf("a"), back.leaves.map { it.chat })
        assertEquals("a", back.focusedLeaf.chat)
    }

    @Test
    fun theDividerBetweenTwoPanesSplitOffOneAnotherStillDrags() {
        // Splitting the first pane four times halves it each time, down to a pair of 0.0625 each.
        val p = (1..4).fold(ChatPanes.single("a")) { panes, i -> panes.split(0, DropSide.Right, "p$i") }
        val root = p.root as PaneSplit
        // The root split holds a and p4 at 0.0625 each, summing to 0.125. A 0.05 drag on divider 0
        // must keep that pair at 0.125 and the whole row at 1, so the drag only shifts weight
        // between the two neighbours.
        val weights = (p.resize(root.id, 0, 0.05f).root as PaneSplit).weights
        assertEquals(0.125f, weights[0] + weights[1], 1e-6f)
        assertEquals(1f, weights.sum(), 1e-6f)
    }

    @Test
    fun aPaneDroppedOnTheCentreSwapsChats() {
        val p = ChatPanes.single("a").split(0, DropSide.Right, "b")
        val (a, b) = p.leaves
        // A Center drop of a onto b exchanges the two panes' chats instead of splitting, so a, b
        // becomes b, a.
        val swapped = p.move(a.id, b.id, DropSide.Center)
        assertEquals(listOf("b", "a"), swapped.leaves.map { it.chat })
    }

    @Test
    fun aTabDraggedOntoAPaneOfThisWindowJoinsItAndLeavesTheRow() {
        val t = ChatTabs.single("a").add(ChatPanes.single("b")).select(0)
        val dragged = t.tabs[1]
        // Taking tab 1 into the active tab's focused pane splits it rightward with b and removes
        // tab 1 from the row, leaving a single tab.
        val joined = t.takeTab(dragged, own = true, to = t.activeTab.panes.focused, side = DropSide.Right)!!
        assertEquals(1, joined.tabs.size)
        assertEquals(listOf("a", "b"), joined.activeTab.panes.leaves.map { it.chat })
        // The active tab cannot take itself.
        assertNull(t.takeTab(t.activeTab, own = true, to = 0, side = DropSide.Right))
    }

    @Test
    fun navigatingToAnOpenPlaceFocusesItsPaneInsteadOfReplacingTheFocusedOne() {
        val t = ChatTabs.of(ChatPanes.single("a").split(0, DropSide.Right, "b").focus(0))
        // navigate finds b already open in a pane and focuses it, keeping the layout. navigateHere
        // instead puts b into the focused pane, and the expected order b, a shows the two chats
        // trading places.
        val there = t.navigate("b")
        assertEquals(listOf("a", "b"), there.activeTab.panes.leaves.map { it.chat })
        assertEquals("b", there.activeTab.panes.focusedLeaf.chat)
        val here = t.navigateHere("b")
        assertEquals(listOf("b", "a"), here.activeTab.panes.leaves.map { it.chat })
    }

    @Test
    fun openingAChatShownInAnotherTabGoesThereAndDropsTheOpenerPage() {
        val t = ChatTabs.single("x").add(ChatPanes.single("pick"))
        val opener = t.activeTab
        // Opening x from the pick tab switches to the existing tab that shows x and closes the
        // opener's tab, leaving only one tab.
        val opened = ChatTabsOpen.open(t, opener.id, opener.panes.focused, "x")
        assertEquals(listOf("x"), chats(opened))
        assertEquals("x", opened.activeTab.panes.focusedLeaf.chat)
    }

    @Test
    fun pickPanesArriveAsNewChats() {
        val p = ChatPanes.single("pick").split(0, DropSide.Right, "a")
        // arrived turns the pane showing pick into a new chat, while the other pane keeps a.
        assertEquals(listOf("new", "a"), arrived(p).leaves.map { it.chat })
    }
}
