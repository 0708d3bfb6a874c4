package com.zenmerex.app.ui.shell

/**
 * Узел-разделитель дерева панелей: дочерние узлы и их доли (weights).
 */
data class PaneSplit(
    override val id: Int,
    val vertical: Boolean,
    val children: List<PaneNode>,
    val weights: List<Float>,
) : PaneNode
