package com.zenmerex.app.ui.games.tables

/** A two-sided score with a line of text beneath it. */
data class HeadScore(val left: ScoreSide, val right: ScoreSide, val sub: String)
