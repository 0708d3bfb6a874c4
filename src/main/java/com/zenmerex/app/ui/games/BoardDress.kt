package com.zenmerex.app.ui.games

/** Внешний вид доски и фигур. */
data class BoardDress(
    val board: BoardLook = BoardLook.Lilac,
    val white: String = "classic",
    val black: String = "classic",
)
