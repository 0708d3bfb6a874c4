package com.zenmerex.app.ui.shell

/** Состояние телефонного режима: глубина, пространство, экран, открытый чат и признак возврата. */
internal data class PhoneView(
    val depth: Depth,
    val space: Space,
    val screen: Screen,
    val chat: String?,
    val back: Boolean = false,
)
