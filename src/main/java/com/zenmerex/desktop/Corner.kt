/*
 * Lists the four screen corners with stored keys and display labels, gives top and left flags for
 * each, and maps a saved key back to its corner.
 */
package com.zenmerex.desktop

/**
 * Угол экрана: внутренний ключ и подпись словами.
 */
enum class Corner(val key: String, val title: String) {
    TopLeft("top-left", "Слева сверху"),
    TopRight("top-right", "Справа сверху"),
    BottomLeft("bottom-left", "Слева снизу"),
    BottomRight("bottom-right", "Справа снизу");

    val top: Boolean get() = this == TopLeft || this == TopRight
    val left: Boolean get() = this == TopLeft || this == BottomLeft

    companion object {
        val DEFAULT = BottomRight
        /**
         * A null or unknown key, such as "center", falls back to BottomRight.
         */
        fun of(key: String?): Corner = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
