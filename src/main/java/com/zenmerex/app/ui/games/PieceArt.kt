package com.zenmerex.app.ui.games

import androidx.compose.runtime.compositionLocalOf

/**
 * Where nothing is provided, readers get a fresh default BoardDress().
 */
val LocalBoardDress = compositionLocalOf { BoardDress() }
