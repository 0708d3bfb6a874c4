/*
 * Models an agent type whose equality and hash depend only on id. Five named kinds are fixed
 * constants, and entries appends catalog agents with unclaimed ids, giving them monograms derived
 * from their titles. Lookup through of searches entries first, then two alias strings, else null.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.neural.NeuralCatalog

// Тип агента. String id. Здесь — известные нам именованные (с монограммой);
// всё остальное берётся из каталога нейро-агентов.
class AgentKind private constructor(val id: String, val title: String, val short: String) {
    /**
     * Only the Codex and Claude kinds report account tools; equality is by id, so copies with
     * those ids also match.
     */
    val hasAccountTools: Boolean
        get() = this == Codex || this == Claude

    override fun equals(other: Any?): Boolean = other is AgentKind && other.id == id
    override fun hashCode(): Int = id.hashCode()
    override fun toString(): String = id

    companion object {
        val Codex = AgentKind("codex", "Codex", "Cx")
        val Claude = AgentKind("claude", "Claude", "Cl")
        val Gemini = AgentKind("gemini", "Gemini", "Gm")
        val Qwen = AgentKind("qwen", "Qwen Code", "Qw")
        val OpenCode = AgentKind("opencode", "OpenCode", "Oc")
        @get:JvmName("codexKind") val codex get() = Codex
        @get:JvmName("claudeKind") val claude get() = Claude

        private val NAMED = listOf(Codex, Claude, Gemini, Qwen, OpenCode)

        // Полный список: именованные + нейро-агенты из каталога, дедуп по id.
        val entries: List<AgentKind> by lazy {
            // Lazy, so the catalog is read once on first access; named kinds keep their
            // hand-picked short codes even if the catalog repeats their ids.
            NAMED + NeuralCatalog.getAgents()
                .filter { a -> NAMED.none { it.id == a.id } }
                .distinctBy { it.id }
                .map { AgentKind(it.id, it.title, monogram(it.title)) }
        }

        fun of(id: String?): AgentKind? =
            entries.firstOrNull { it.id == id } ?: when (id) {
                // алиасы к существующим id
                "qwen-code" -> Qwen
                "open-code" -> OpenCode
                else -> null
            }

        /**
         * With two or more words split on spaces or hyphens, the result is the first letters of
         * the first two, so "Deep Seek-Coder" gives "DS"; otherwise "mistral" gives "Mi".
         */
        internal fun monogram(title: String): String {
            val words = title.split(*charArrayOf(' ', '-')).filter { it.isNotBlank() }
            return if (words.size >= 2) "${words[0].first().uppercaseChar()}${words[1].first().uppercaseChar()}"
            else title.take(2).replaceFirstChar { it.uppercaseChar() }
        }
    }
}
