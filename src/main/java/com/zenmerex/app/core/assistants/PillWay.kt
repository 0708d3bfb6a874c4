package com.zenmerex.app.core.assistants

/** Как плашка-реплика ложится на экран. «auto» решает сам, исходя из места. */
enum class PillWay(val key: String, val title: String) {
    Auto("auto", "По месту"),
    Row("row", "Строкой"),
    Column("column", "Столбиком");

    /** Вертикально ли класть плашку в точке [at]. */
    fun vertical(at: PresencePoint): Boolean = when (this) {
        // Auto goes vertical only at a side point.
        Auto -> at.atSide
        Row -> false
        Column -> true
    }

    companion object {
        /**
         * Null or unknown keys give Auto.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: Auto
    }
}
