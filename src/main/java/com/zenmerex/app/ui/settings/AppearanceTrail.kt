package com.zenmerex.app.ui.settings

/**
 * Путь по подразделам «Оформления»: имена [AppearanceSub] через «/» (напр. «Background/Patterns»).
 * [push]/[pop] добавляют и снимают уровень; разделы ищутся в [AppearanceSub.entries].
 */
internal object AppearanceTrail {
    /** Добавляет [current] в конец пути; пустой путь без раздела остаётся пустым. */
    fun push(trail: String, current: AppearanceSub?): String {
        // An empty trail still gains a slash: push("", Colors) gives "/Colors"; a null current
        // appends a bare "/".
        return if (trail.isEmpty() && current == null) "" else "$trail/${current?.name ?: ""}"
    }

    /**
     * Снимает один уровень. Возвращает снятый подраздел (null, если имя не найдено) и оставшийся путь.
     * Пример: «Background/Patterns» → (Patterns, «Background»).
     */
    fun pop(trail: String): Pair<AppearanceSub?, String> {
        if (trail.isEmpty()) return null to ""
        val current = AppearanceSub.entries.firstOrNull { it.name == trail.substringAfterLast('/') }
        // No '/' leaves an empty rest; an unknown name still drops its segment.
        return current to trail.substringBeforeLast('/', "")
    }
}
