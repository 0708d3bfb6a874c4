/*
 * Describes a root tab as a space plus an optional settings flag.
 */
package com.zenmerex.app.ui.shell

/** Корневая вкладка: пространство или настройки. */
internal data class RootTab(val space: Space, val settings: Boolean = false) {
    /**
     * A settings tab is never a list, whatever its space.
     */
    val list: Boolean get() = !settings && space in setOf(Space.Work, Space.People, Space.Assistants, Space.Apps)
}
