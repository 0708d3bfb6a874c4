package com.zenmerex.app.ui.shell

/**
 * App-global registry of the pane drag in flight: a drop resolves its token through [find]
 * to the source leaf plus whether a drop consumed it.
 *
 * The leaf is referenced, never copied, and [Dragged.taken] makes the move single-shot.
 */
internal object PaneDrag {
    /** The drag currently in flight. */
    @Volatile
    var current: Dragged? = null

    private var counter = 0

    fun start(grid: Any, leaf: PaneLeaf, release: () -> Unit): Dragged {
        counter += 1
        // A new drag replaces [current], so tokens from earlier drags no longer resolve through
        // [find].
        return Dragged(token = "p$counter-${System.nanoTime()}", grid = grid, leaf = leaf, release = release)
            .also { current = it }
    }

    fun find(token: String): Dragged? = current?.takeIf { it.token == token }

    /**
     * One drag's source-side state.
     *
     * @param grid the container the pane was lifted out of
     * @param leaf the pane in flight (referenced, never copied)
     * @param release re-lay-out the source grid without the leaf, run at most once, when a
     *   drop takes the leaf
     */
    class Dragged internal constructor(
        val token: String,
        val grid: Any,
        val leaf: PaneLeaf,
        private val release: () -> Unit,
    ) {
        @Volatile
        var taken = false
            private set

        /** Hand the leaf over to the drop that consumed it — exactly once; later calls are no-ops. */
        fun take(): PaneLeaf {
            // Only the first call runs [release]. Later calls, and calls after [keep], still
            // return the leaf but leave the source grid as it is.
            if (!taken) {
                taken = true
                release()
            }
            return leaf
        }

        /** Mark the drag as consumed without running [release]: the leaf is not moved. */
        fun keep() {
            taken = true
        }
    }
}
