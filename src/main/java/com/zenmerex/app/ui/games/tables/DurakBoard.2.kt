package com.zenmerex.app.ui.games.tables

// Table of turn pairs used by the Durak board.
private val PAIR_TURNS = listOf(
    -4f to 9f, 3f to -7f, -2f to 8f, 5f to -6f, -3f to 7f, 2f to -8f,
)
