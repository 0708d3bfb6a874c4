package com.zenmerex.app.ui.chat

/** Выбор «что агент видит на экране»: вкл/выкл, его переключение и источник снимка. */
class WholeScreenChoice(
    @Suppress("detekt:all")public val on: Boolean,
    @Suppress("detekt:all")public val set: (Boolean) -> Unit,
    @Suppress("detekt:all")public val screen: WholeScreen,
)
