package com.zenmerex.app.ui.settings

/** Группы плиток на главной настроек. */
enum class PageGroup(val title: String?) {
    /**
     * A null title means the group carries no heading text of its own.
     */
    Top(null),
    Daily(null),
    Ai(null),
    Connect(null),
    Help(null),
    Experimental("Экспериментальное"),
}
