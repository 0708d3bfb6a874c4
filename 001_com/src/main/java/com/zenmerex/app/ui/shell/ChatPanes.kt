package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.crypto.hJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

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
                // Each side keeps at least MIN_SHARE while the pair's total is preserved. For
                // example, with pair 0.5, a first share of 0.25 and delta 0.4, the result is 0.4
                // and 0.1.
                val first = (n.weights[index] + delta).coerceIn(MIN_SHARE, pair - MIN_SHARE)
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
