/*
 * Builds what the WebView connectome scene needs: its page URL, a JSON payload of spheres with
 * nodes, edges, themes and cross-sphere links, a Russian count caption, and a one-line summary of
 * benchmark results the page reports back. `scene` first indexes the visible ideas of the center
 * sphere by name and alias, then processes each sphere and links its ideas to matching center
 * ideas.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.toJsonElement
import com.zenmerex.app.ui.WebScene
import kotlinx.serialization.json.JsonElement

/**
 * WebView-сцена коннектома: адрес страницы, payload сцены и строка замера.
 */
object Connectome3d {

    const val PAGE = "connectome3d"

    /** `bench=1` добавляется только для замера. */
    fun pageUrl(theme: Map<String, String>, bench: Boolean = false): String =
        WebScene.pageUrl(PAGE, theme.map { it.key to it.value } + ("bench" to bench.takeIf { it }?.let { "1" }))

    /** Одна кора на сцене. */
    data class Sphere(
        val key: String,
        val name: String,
        val sub: String,
        val color: String,
        val center: Boolean,
        val graph: Connectome.Graph,
    )

    /**
     * Lowercases, folds ё to е, collapses whitespace runs and trims, so "  Ёлка   Зелёная " and
     * "елка зеленая" match.
     */
    private fun norm(s: String): String =
        s.lowercase().replace('ё', 'е').replace(Regex("\\s+"), " ").trim()

    /** Вес узла: число записей плюс удвоенная степень. */
    private fun weight(e: Connectome.Engram, degree: Int): Int = e.records + 2 * degree

    /**
     * Payload сцены. Видимые типы режут узлы; степени и синапсы считаются по уже
     * отфильтрованному набору. Межсферные нити связывают одноимённые идеи
     * остальных сфер с идеями центральной.
     */
    fun scene(
        spheres: List<Sphere>,
        kinds: Set<Connectome.Kind>,
        opened: Set<String>,
        colors: Map<Connectome.Kind, String>,
    ): JsonElement {
        val center = spheres.firstOrNull { it.center }

        // Имя → идея центральной коры тех же видимых типов: куда привязать нить.
        val names = HashMap<String, String>()
        // The key joins the kind's wire name and the normalized name with NUL, so equal names of
        // different kinds never match; getOrPut keeps the first engram for a repeated name or
        // alias.
        center?.graph?.engrams?.filter { it.kind in kinds }?.forEach { e ->
            (listOf(e.name) + e.aliases).forEach { n ->
                names.getOrPut("${e.kind.wire}\u0000${norm(n)}") { e.id }
            }
        }

        val links = ArrayList<JsonElement>()
        val out = spheres.map { s ->
            val shown = s.graph.engrams.filter { it.kind in kinds }
            val ids = shown.mapTo(HashSet()) { it.id }
            // Dropping self-loops and synapses to filtered-out nodes keeps them out of both the
            // edges and the degree count.
            val synapses = s.graph.synapses.filter { it.from in ids && it.to in ids && it.from != it.to }
            val degree = HashMap<String, Int>()
            // Each kept synapse adds one to both ends; with weight = records + 2·degree, 3 records
            // and 2 synapses give 7.
            synapses.forEach {
                degree[it.from] = (degree[it.from] ?: 0) + 1
                degree[it.to] = (degree[it.to] ?: 0) + 1
            }

            // Compared by reference: the center sphere gets no links of its own, and without a
            // center no links are made.
            if (center != null && s !== center) {
                for (e in shown) {
                    // Name first, then aliases; the first one found in the center index wins, and
                    // an idea with no match is skipped.
                    val match = (listOf(e.name) + e.aliases)
                        .firstNotNullOfOrNull { names["${e.kind.wire}\u0000${norm(it)}"] } ?: continue
                    // Link layout: sphere key, idea id, center key, matched center idea id.
                    links += toJsonElement(listOf(s.key, e.id, center.key, match))
                }
            }

            jsonOf(
                "key" to s.key,
                "name" to s.name,
                "sub" to s.sub,
                "color" to s.color,
                "center" to s.center,
                "nodes" to shown.map { e ->
                    val open = e.openIn(opened)
                    // A node not open in `opened` keeps its id, weight and position but sends a
                    // placeholder name and hidden = true.
                    jsonOf(
                        "id" to e.id,
                        "kind" to e.kind.wire,
                        "name" to (if (open) e.name else "Скрыто"),
                        "w" to weight(e, degree[e.id] ?: 0),
                        "hidden" to !open,
                        "at" to e.at,
                        "theme" to e.theme,
                    )
                },
                "edges" to synapses.map { listOf(it.from, it.to) },
                // Темы: центр по средним координатам их видимых узлов, размер — число таких узлов.
                "themes" to s.graph.themes.mapNotNull { t ->
                    val at = shown.filter { it.theme == t.id }.mapNotNull { it.at }
                    // Themes with no positioned visible node are dropped; otherwise each axis is
                    // averaged, so (0,0,0) and (2,4,6) give (1,2,3).
                    if (at.isEmpty()) null
                    else jsonOf("id" to t.id, "name" to t.name,
                        "at" to (0..2).map { a -> at.sumOf { it[a].toDouble() } / at.size },
                        "size" to at.size)
                },
            )
        }

        // kinds — словарь цветов по wire-имени типа.
        val colorMap = colors.mapKeys { it.key.wire }
        // Colors are sent for every kind in `colors`, not only the visible ones.
        return jsonOf("spheres" to out, "links" to links, "kinds" to colorMap)
    }

    /**
     * A null `what` leaves only the count, e.g. "5 энграмм".
     */
    fun sub(graph: Connectome.Graph, what: String?): String =
        listOfNotNull(what, "${graph.engrams.size} ${engrams(graph.engrams.size)}").joinToString(" · ")

    /**
     * Endings 11–14 take the plural before the last-digit rule: 21 → энграмма, 23 → энграммы, 112
     * → энграмм.
     */
    fun engrams(n: Int): String = when {
        n % 100 in 11..14 -> "энграмм"
        n % 10 == 1 -> "энграмма"
        n % 10 in 2..4 -> "энграммы"
        else -> "энграмм"
    }

    /** Строка результата замера: число узлов и показатели по фазам. */
    fun benchLine(p: JsonElement?): String {
        // A null payload or missing count reads as 0.
        val nodes = p.get("nodes")?.getLong() ?: 0L
        val phases = (p.get("phases")?.getArr() ?: emptyList()).joinToString(" · ") { ph ->
            val name = ph.get("name")?.getStr()
            val fps = ph.get("fps")?.getLong()
            // A non-string p95 falls back to the element's text, and a missing one prints "null".
            val p95 = ph.get("p95")?.getStr() ?: "${ph.get("p95")}"
            val over = ph.get("over33")?.getLong()
            "$name: $fps к/с, p95 $p95 мс, >33 мс: $over"
        }
        return "Замер: $nodes нод · $phases"
    }
}
