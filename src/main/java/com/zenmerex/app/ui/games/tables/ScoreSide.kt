package com.zenmerex.app.ui.games.tables

/** One side's score. [faceName] defaults to [name]. */
data class ScoreSide(
    val name: String,
    val pack: String?,
    val human: Boolean,
    val person: String?,
    val me: Boolean,
    val score: Int,
    val faceName: String = name,
)
