package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.crypto.hJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.appDragSource
import com.zenmerex.app.platform.appDropTarget
import com.zenmerex.app.platform.pointerOutsideAppWindows
import com.zenmerex.app.platform.resizeCursor

/**
 * Panes de chat: cada pane mostra UM chat.
 *
 * Puramente lógico — árvore de splits + focado + próximo id. Mutações devolvem
 * um NOVO [ChatPanes] (estado imutável). [encode]/[decode] persistem o LAYOUT;
 * decode é defensivo (layout corrompido → null).
 */
data class ChatPanes(val root: PaneNode, val focused: Int, val nextId: Int) {

    val leaves: List<PaneLeaf>
        get() = buildList { walk(this, root) }

    fun leaf(id: Int): PaneLeaf? = leaves.firstOrNull { it.id == id }

    val focusedLeaf: PaneLeaf get() = leaf(focused) ?: leaves.first()

    val canSplit: Boolean get() = leaves.size < MAX

    fun focus(id: Int): ChatPanes = if (leaf(id) != null) copy(focused = id) else this

    /** Troca o chat mostrado por um pane. */
    fun withChat(id: Int, chat: String): ChatPanes =
        copy(root = map(root) { if (it is PaneLeaf && it.id == id) it.copy(chat = chat) else it })

    /**
     * Chat pousado num pane. Centro troca o chat DAQUELE pane;
     * borda divide e coloca o chat na aresta — com a regra de achatamento: mesma
     * direção irmã do pane vira fatia do MESMO split (não aninha split de split).
     */
    fun split(id: Int, side: DropSide, chat: String): ChatPanes {
        // A center drop, a full layout or an unknown pane only replaces the chat. For an unknown
        // id, withChat and focus both leave the state unchanged.
        if (side == DropSide.Center || !canSplit || leaf(id) == null) {
            return withChat(id, chat).focus(id)
        }
        val added = PaneLeaf(nextId, chat)
        val vertical = side == DropSide.Top || side == DropSide.Bottom
        val before = side == DropSide.Left || side == DropSide.Top
        // Skips two ids because the new leaf takes nextId and a wrapping split may take nextId +
        // 1. The second id is consumed even when the pane joins an existing split.
        return ChatPanes(splitInsert(id, vertical, before, added, root), added.id, nextId + 2)
    }

    private fun splitInsert(
        id: Int, vertical: Boolean, before: Boolean, added: PaneLeaf, node: PaneNode,
    ): PaneNode = when (node) {
        is PaneLeaf -> if (node.id != id) node else {
            val children = if (before) listOf(added, node) else listOf(node, added)
            PaneSplit(nextId + 1, vertical, children, listOf(0.5f, 0.5f))
        }
        is PaneSplit -> {
            // Only a direct leaf child of a split with the same direction is flattened. Otherwise
            // the recursion reaches the leaf and wraps it in a new two-way split.
            val idx = node.children.indexOfFirst { it is PaneLeaf && it.id == id }
            if (idx >= 0 && node.vertical == vertical) {
                // Mesma direção → o pane vira FATIA nova do split existente.
                val children = node.children.toMutableList()
                val weights = node.weights.toMutableList()
                // Halving the target's share keeps the split's total unchanged. For example,
                // inserting before index 0 of [0.5, 0.5] gives [0.25, 0.25, 0.5].
                val half = weights[idx] / 2
                weights[idx] = half
                val at = if (before) idx else idx + 1
                children.add(at, added)
                weights.add(at, half)
                node.copy(children = children, weights = weights)
            } else node.copy(
                children = node.children.map { splitInsert(id, vertical, before, added, it) },
            )
        }
    }

    /**
     * Drag entre panes já abertos: soltar o pane [from] na borda/centro de [to].
     * Centro SWAPA os chats; borda MOVE o chat de [from] (fecha a posição antiga —
     * o chat deixa de existir lá — e divide [to] com ele).
     */
    fun move(from: Int, to: Int, side: DropSide): ChatPanes {
        val a = leaf(from) ?: return this
        val b = leaf(to) ?: return this
        if (from == to) return this
        if (side == DropSide.Center) {
            return withChat(from, b.chat).withChat(to, a.chat).focus(to)
        }
        // Both panes exist and differ, so there are at least two leaves and close removes one.
        // That frees room, so the following split never falls back to a chat swap.
        return close(from).split(to, side, a.chat)
    }

    /**
     * Funde o layout [other] inteiro na borda/centro do pane [to]. IDs são
     * remapeados pra não colidir com o nextId da árvore de destino. null se [to]
     * não existir ou se passar o limite de panes (o split precisa CABER na árvore
     * de destino).
     */
    fun graft(to: Int, side: DropSide, other: ChatPanes): ChatPanes? {
        if (leaf(to) == null) return null
        // Dropping on the center replaces the target leaf, so it adds one fewer pane. For example,
        // 3 + 4 - 1 = 6.
        val resulting = leaves.size + other.leaves.size - if (side == DropSide.Center) 1 else 0
        if (resulting > MAX) return null
        var next = nextId
        val ids = LinkedHashMap<Int, Int>()
        // Gives every node of the grafted layout a fresh id from this tree's nextId upward. Only
        // leaf ids are recorded, so focus can be mapped.
        fun remap(n: PaneNode): PaneNode = when (n) {
            is PaneLeaf -> {
                val leaf = PaneLeaf(next++, n.chat)
                ids[n.id] = leaf.id
                leaf
            }
            is PaneSplit -> {
                val node = PaneSplit(next++, n.vertical, n.children.map(::remap), n.weights)
                node
            }
        }
        val incoming = remap(other.root)
        // Reserved even for a center drop, so next stays past every id handed out.
        val splitId = next++
        val vertical = side == DropSide.Top || side == DropSide.Bottom
        val before = side == DropSide.Left || side == DropSide.Top
        val newRoot = map(root) { n ->
            if (n !is PaneLeaf || n.id != to) n
            else if (side == DropSide.Center) incoming
            else PaneSplit(
                splitId, vertical,
                if (before) listOf(incoming, n) else listOf(n, incoming),
                listOf(0.5f, 0.5f),
            )
        }
        // Falls back to the first grafted leaf when the other layout's focused id is not one of
        // its leaves.
        return ChatPanes(newRoot, ids[other.focused] ?: ids.values.first(), next)
    }

    /** Fecha o pane; os vizinhos herdam o espaço no mesmo split. Não fecha o último. */
    fun close(id: Int): ChatPanes {
        if (leaves.size <= 1 || leaf(id) == null) return this
        // closeRemove yields null only if every leaf is removed, which the size check above rules
        // out.
        val newRoot = closeRemove(id, root) ?: root
        val next = copy(root = newRoot)
        // When the focused pane was the one closed, focus moves to the first leaf.
        return if (next.leaf(next.focused) != null) next else next.copy(focused = next.leaves.first().id)
    }

    private fun closeRemove(id: Int, node: PaneNode): PaneNode? = when (node) {
        is PaneLeaf -> if (node.id == id) null else node
        is PaneSplit -> {
            val kids = node.children.mapIndexedNotNull { i, child ->
                closeRemove(id, child)?.let { it to node.weights[i] }
            }
            when (kids.size) {
                0 -> null
                // The sole survivor takes over the collapsed split's slot and weight in its
                // parent.
                1 -> kids[0].first // colapsa o split de um filho só
                else -> {
                    // Renormalizes so the remaining weights sum to 1. For example, removing 0.5
                    // from [0.25, 0.25, 0.5] gives [0.5, 0.5].
                    val sum = kids.sumOf { it.second.toDouble() }.toFloat()
                    node.copy(
                        children = kids.map { it.first },
                        weights = kids.map { it.second / sum },
                    )
                }
            }
        }
    }

    /** Redistribui o peso entre os filhos [index] e [index]+1 do split [splitId]. */
    fun resize(splitId: Int, index: Int, delta: Float): ChatPanes = copy(
        root = map(root) { n ->
            if (n !is PaneSplit || n.id != splitId || index + 1 >= n.weights.size) n
            else {
                val pair = n.weights[index] + n.weights[index + 1]
                val min = minOf(MIN_SHARE, pair / 2)
                // Each side keeps at least MIN_SHARE, or half the pair when the pair is smaller
                // than twice that, while the pair's total is preserved. For
                // example, with pair 0.5, a first share of 0.25 and delta 0.4, the result is 0.4
                // and 0.1.
                val first = (n.weights[index] + delta).coerceIn(min, pair - min)
                val w = n.weights.toMutableList()
                w[index] = first
                w[index + 1] = pair - first
                n.copy(weights = w)
            }
        },
    )

    /**
     * Depth-first, left to right, so leaves.first() is the first leaf in tree order.
     */
    private fun walk(out: MutableList<PaneLeaf>, n: PaneNode) {
        when (n) {
            is PaneLeaf -> out.add(n)
            is PaneSplit -> n.children.forEach { walk(out, it) }
        }
    }

    /**
     * Transforms bottom-up, so f sees a split only after its children were mapped. A replacement
     * subtree returned by f is not traversed again.
     */
    private fun map(node: PaneNode, f: (PaneNode) -> PaneNode): PaneNode =
        f(if (node is PaneSplit) node.copy(children = node.children.map { map(it, f) }) else node)

    // ---- persistência ----

    fun encode(): String = JsonObject(
        mapOf(
            "root" to encode(root),
            "focused" to JsonPrimitive(focused),
            "next" to JsonPrimitive(nextId),
        ),
    ).toString()

    companion object {
        const val MAX = 8
        private const val MIN_SHARE = 0.1f

        fun single(chat: String) = ChatPanes(PaneLeaf(0, chat), focused = 0, nextId = 1)

        // Any malformed shape throws (cast, !!) and is turned into null.
        fun decode(text: String?): ChatPanes? = try {
            val obj = hJson.parseToJsonElement(text ?: return null) as JsonObject
            val root = decodeNode(obj["root"]!!)!!
            val focused = (obj["focused"] as JsonPrimitive).intOrNull ?: 0
            val next = (obj["next"] as JsonPrimitive).intOrNull ?: 1
            val panes = ChatPanes(root, focused, next)
            if (panes.leaf(panes.focused) != null) panes
            else panes.copy(focused = panes.leaves.first().id)
        } catch (_: Throwable) {
            null
        }

        private fun encode(node: PaneNode): JsonElement = when (node) {
            is PaneLeaf -> JsonObject(
                mapOf("id" to JsonPrimitive(node.id), "chat" to JsonPrimitive(node.chat)),
            )
            is PaneSplit -> JsonObject(
                mapOf(
                    "id" to JsonPrimitive(node.id),
                    "vertical" to JsonPrimitive(node.vertical),
                    "children" to JsonArray(node.children.map(::encode)),
                    "weights" to JsonArray(node.weights.map { JsonPrimitive(it) }),
                ),
            )
        }

        private fun decodeNode(e: JsonElement): PaneNode? {
            val o = e as? JsonObject ?: return null
            val id = (o["id"] as? JsonPrimitive)?.intOrNull ?: return null
            (o["chat"] as? JsonPrimitive)?.let { return PaneLeaf(id, it.content) }
            val kids = (o["children"] as? JsonArray)?.mapNotNull(::decodeNode) ?: return null
            val weights = (o["weights"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.floatOrNull } ?: return null
            // A split with fewer than two valid children collapses to its only child, or to null.
            // A weight-count mismatch with two or more children also yields null.
            if (kids.size < 2 || weights.size != kids.size) return kids.singleOrNull()
            return PaneSplit(id, (o["vertical"] as? JsonPrimitive)?.booleanOrNull ?: false, kids, weights)
        }
    }
}

/** Fraction of a pane's width or height, measured from an edge, within which a drop targets that edge. */
private const val EDGE = 0.25f

/**
 * Which side of a `width`×`height` pane the point `at` falls on: the nearest edge when it lies
 * within [EDGE] of it, else Center. Always Center when the grid can't split or the size is empty.
 */
internal fun dropSide(
    at: Offset,
    width: Float,
    height: Float,
    canSplit: Boolean,
): DropSide {
    // This returns before the divisions below, so a zero or negative size never yields NaN or
    // infinite fractions.
    if (!canSplit || width <= 0f || height <= 0f) return DropSide.Center
    val fx = at.x / width
    val fy = at.y / height
    val edges =
        listOf(
            DropSide.Left to fx,
            DropSide.Right to 1 - fx,
            DropSide.Top to fy,
            DropSide.Bottom to 1 - fy,
        )
    // Ties go to the edge listed first, so an exact corner resolves to Left or Right before Top or
    // Bottom. For a 200×100 pane with the point at (30, 50), the distances are Left 0.15, Right
    // 0.85, Top 0.5 and Bottom 0.5, so the result is Left. At (100, 50) the nearest distance is
    // 0.5, so the result is Center.
    val (side, distance) = edges.minBy { it.second }
    return if (distance < EDGE) side else DropSide.Center
}

/** A pane's drag handle modifier; a plain Modifier when the grid allows no pane moves. */
internal val LocalPaneHandle = staticCompositionLocalOf<Modifier> { Modifier }

/** Closes this pane; null when it is the only pane. */
internal val LocalClosePane = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Opens a chat beside the current pane at the given side; null where nothing provides it. */
internal val LocalOpenChatBeside = staticCompositionLocalOf<((chatId: String, side: DropSide) -> Unit)?> { null }

/**
 * Render the nested pane layout: each split's children in weighted rows/columns, separated
 * by draggable dividers, with each leaf rendered by [content] at its cell and drop targets on
 * every cell.
 */
@Composable
fun PaneGrid(
    panes: ChatPanes,
    onFocus: (Int) -> Unit,
    onResize: (splitId: Int, gap: Int, delta: Float) -> Unit,
    onDrop: (leaf: Int, side: DropSide, chatId: String) -> Unit,
    onClose: (Int) -> Unit,
    modifier: Modifier = Modifier,
    moves: PaneMoves? = null,
    content: @Composable (PaneLeaf) -> Unit,
) {
    // Identity of this grid, telling its own pane drags apart from other grids'.
    val grid = remember { Any() }
    val cell = PaneCellEnv(grid, panes, onFocus, onDrop, onClose, moves, content)
    Box(modifier) {
        PaneNodeView(panes.root, onResize, cell)
    }
}

@Composable
private fun PaneNodeView(
    node: PaneNode,
    onResize: (splitId: Int, gap: Int, delta: Float) -> Unit,
    cell: PaneCellEnv,
) {
    when (node) {
        is PaneLeaf -> PaneCell(node, cell)
        is PaneSplit -> {
            // Measured container size for converting a drag (px) into a weight fraction.
            var size by remember { mutableIntStateOf(1) }
            // The drag delta in px is divided by the measured size to get a weight fraction. A 30
            // px drag across a 600 px container gives 0.05. The size starts at 1 and is floored at
            // 1, so this never divides by zero before measurement.
            val divider = @Composable { gap: Int ->
                Box(
                    (if (node.vertical) Modifier.fillMaxWidth().height(6.dp) else Modifier.fillMaxHeight().width(6.dp))
                        .resizeCursor(node.vertical)
                        .draggable(
                            state = rememberDraggableState { d -> onResize(node.id, gap, d / size.coerceAtLeast(1)) },
                            orientation = if (node.vertical) Orientation.Vertical else Orientation.Horizontal,
                        ).semantics { contentDescription = "Граница между чатами" },
                ) {
                    // Hairline rule centred in the grab strip (the draggable is the full strip).
                    if (node.vertical) {
                        HorizontalDivider(Modifier.align(androidx.compose.ui.Alignment.Center))
                    } else {
                        VerticalDivider(Modifier.align(androidx.compose.ui.Alignment.Center))
                    }
                }
            }
            if (node.vertical) {
                Column(Modifier.fillMaxSize().onSizeChanged { size = it.height }) {
                    // Gap i - 1 sits between children i - 1 and i, so n children get n - 1
                    // dividers indexed from 0.
                    node.children.forEachIndexed { i, child ->
                        if (i > 0) divider(i - 1)
                        Box(Modifier.weight(node.weights[i]).fillMaxWidth()) {
                            PaneNodeView(child, onResize, cell)
                        }
                    }
                }
            } else {
                Row(Modifier.fillMaxSize().onSizeChanged { size = it.width }) {
                    node.children.forEachIndexed { i, child ->
                        if (i > 0) divider(i - 1)
                        Box(Modifier.weight(node.weights[i]).fillMaxHeight()) {
                            PaneNodeView(child, onResize, cell)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A leaf cell: its content, given the close callback and the pane's drag handle, inside a drop
 * target for chat, pane and tab payloads. Pressing inside focuses the pane; the accent border
 * marks the focused one, and a tinted area shows where a hovering drop would land.
 */
@Composable
private fun PaneCell(
    leaf: PaneLeaf,
    cell: PaneCellEnv,
) {
    val panes = cell.panes
    val grid = cell.grid
    var bounds by remember { mutableStateOf(Rect.Zero) }
    var hover by remember { mutableStateOf<DropSide?>(null) }

    /** The drag behind a payload, only when it's a pane drag that is still live. */
    fun paneDrag(payload: String): PaneDrag.Dragged? =
        if (payload.startsWith("pane:")) PaneDrag.find(payload.removePrefix("pane:")) else null

    /** Where over this cell a payload dropped at `at` lands; null when it can't land here. */
    fun sideAt(
        payload: String,
        at: Offset,
    ): DropSide? {
        // A tab lands only when the grid takes it, and may always aim at an edge.
        if (payload.startsWith("tab:")) {
            val tab = TabDrag.find(payload.removePrefix("tab:")) ?: return null
            return if (cell.moves?.canTakeTab?.invoke(tab) == true) {
                // The drop point is in root coordinates, so subtracting the cell's root top-left
                // makes it cell-local before the edge test.
                dropSide(at - bounds.topLeft, bounds.width, bounds.height, true)
            } else {
                null
            }
        }
        val drag = paneDrag(payload)
        // Grids are compared by identity, so two grids with equal state still count as different
        // sources.
        val own = drag != null && drag.grid === grid
        // A pane dropped onto itself goes nowhere.
        if (own && drag.leaf.id == leaf.id) return null
        // A pane moved within its own grid may aim at an edge even when the grid can't split. The
        // other case adds a pane, and that is gated by canSplit.
        return dropSide(at - bounds.topLeft, bounds.width, bounds.height, panes.canSplit || own)
    }

    val several = panes.leaves.size > 1
    // With a single pane there is no focus border.
    val focused = several && leaf.id == panes.focused
    val accent = MaterialTheme.colorScheme.primary
    // Chat and pane drags are always accepted; tab drags only when the grid takes pane moves.
    val accept: (String) -> Boolean = { p ->
        p.startsWith("chat:") || p.startsWith("pane:") || (cell.moves != null && p.startsWith("tab:"))
    }
    val onPayload: (String, Offset) -> Boolean = onPayload@{ p, at ->
        val pd = paneDrag(p)
        val s = sideAt(p, at)
        when {
            // A chat payload falls back to Center when no side is computed.
            p.startsWith("chat:") -> cell.onDrop(leaf.id, s ?: DropSide.Center, p.removePrefix("chat:"))
            p.startsWith("tab:") -> {
                val tab = TabDrag.find(p.removePrefix("tab:")) ?: return@onPayload false
                // A tab with no landing side is rejected rather than dropped at Center.
                s ?: return@onPayload false
                cell.moves?.onTab?.invoke(tab, leaf.id, s)
            }
            pd == null -> return@onPayload false
            // Nowhere to land: the dragged pane stays where it was.
            s == null -> pd.keep()
            // Within the same grid the pane is moved, not taken.
            pd.grid === grid -> {
                // The pane is kept before it is moved, so it is not also treated as taken.
                pd.keep()
                cell.moves?.onMove?.invoke(pd.leaf.id, leaf.id, s)
            }
            // From another grid the chat is dropped here and the source pane is taken.
            else -> {
                // The chat is opened here before the source pane is taken.
                cell.onDrop(leaf.id, s, pd.leaf.chat)
                pd.take()
            }
        }
        // Reaching here means the payload was handled. Every rejected case returned false above.
        true
    }
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { bounds = it.boundsInRoot() }
            .pointerInput(leaf.id) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass lets this cell see a press before its content does. The
                        // event isn't consumed, so the content still receives it.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Press) cell.onFocus(leaf.id)
                    }
                }
            }
            .appDropTarget(accept, { p, at -> hover = if (p != null && at != null) sideAt(p, at) else null }, onPayload)
            .semantics { contentDescription = "Чат в сетке" },
    ) {
        val moves = cell.moves
        val handle =
            if (moves == null) {
                Modifier
            } else {
                Modifier.appDragSource(
                    { "pane:" + PaneDrag.start(grid, leaf, moves.release(leaf)).token },
                    { dropped ->
                        // An untaken pane drag released outside the app's windows tears the pane off.
                        val d = PaneDrag.current
                        // Tear-off happens only for this cell's own drag when it was neither taken
                        // nor dropped on a target, and the pointer ended outside every app window.
                        if (d != null && d.grid === grid && d.leaf.id == leaf.id && !d.taken && !dropped && pointerOutsideAppWindows()) {
                            moves.onTornOff(leaf) { d.take() }
                        }
                        // The current drag is cleared on every release, torn off or not, so a
                        // later drag never sees this one.
                        PaneDrag.current = null
                    },
                )
            }
        CompositionLocalProvider(
            LocalClosePane provides (if (several) { { cell.onClose(leaf.id) } } else null),
            LocalPaneHandle provides handle,
        ) { cell.content(leaf) }
        // The border is drawn after the content so it sits on top of it.
        if (focused) Box(Modifier.matchParentSize().border(2.dp, accent.copy(alpha = 0.55f)))
        hover?.let { s ->
            val m =
                when (s) {
                    DropSide.Center -> Modifier.fillMaxSize()
                    DropSide.Left -> Modifier.fillMaxHeight().fillMaxWidth(0.5f).align(androidx.compose.ui.Alignment.CenterStart)
                    DropSide.Right -> Modifier.fillMaxHeight().fillMaxWidth(0.5f).align(androidx.compose.ui.Alignment.CenterEnd)
                    DropSide.Top -> Modifier.fillMaxWidth().fillMaxHeight(0.5f).align(androidx.compose.ui.Alignment.TopCenter)
                    DropSide.Bottom -> Modifier.fillMaxWidth().fillMaxHeight(0.5f).align(androidx.compose.ui.Alignment.BottomCenter)
                }
            // The hover overlay comes last, so it covers both the content and the focus border.
            Box(m.background(accent.copy(alpha = 0.18f)).border(2.dp, accent.copy(alpha = 0.6f)))
        }
    }
}
