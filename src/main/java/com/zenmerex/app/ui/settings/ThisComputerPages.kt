package com.zenmerex.app.ui.settings

// Подстраницы «Этот компьютер» — ключ маршрута и заголовок (null — неизвестная).
object ThisComputerPages {
    const val FOLDERS = "folders"
    const val SECURITY = "security"

    /**
     * An unknown key gives null, so callers must handle a missing title.
     */
    fun title(key: String): String? = when (key) {
        FOLDERS -> "Разрешённые папки"
        SECURITY -> "Безопасность"
        else -> null
    }
}
