package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Анимация ходов на доске: какой ход сейчас летит и сколько ходов уже показано. */
class BoardMotion(shown: Int) {
    /** Ход, который сейчас летит. */
    var motion by mutableStateOf<MoveMotion?>(null)
    /** Часы анимации текущего хода. */
    val clock = Animatable(0f)
    /** Сколько ходов уже нарисовано. */
    var shownAt by mutableStateOf(shown)
    /**
     * False with no move in flight; otherwise true until the clock reaches the move's landed
     * value.
     */
    fun running() = motion?.let { clock.value < it.landed } ?: false
}
