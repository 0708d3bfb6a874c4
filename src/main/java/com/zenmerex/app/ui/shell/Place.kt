package com.zenmerex.app.ui.shell

/** Место: экран + ключ + пространство + (для chat) открытый чат. */
internal data class Place(
    val screen: Screen,
    val key: String,
    val space: Space,
    val chat: String? = null,
)
