/*
 * Holds the animated card offset and turns a swipe into one MovieStatus answer. The at function
 * classifies a drag offset. The fling function animates the card toward the point that target
 * gives for a status, then reports that status through onAnswer.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.zenmerex.app.core.movies.MovieStatus

import kotlin.math.abs

class SwipeState {

    val offset: Animatable<Offset, AnimationVector2D> = Animatable(Offset.Zero, Offset.VectorConverter)

    /**
     * After the first fling this is non-null, so later flings return early until something resets
     * it.
     */
    var thrown: MovieStatus? by mutableStateOf(null)

    var dragged: Offset = Offset.Zero

    var far: Float = 1000f

    var onAnswer: (MovieStatus) -> Unit = {}

    suspend fun fling(status: MovieStatus) {
        if (thrown != null) return
        thrown = status
        dragged = offset.value
        try {
            offset.animateTo(target(status, far), tween(220))
        } finally {
            onAnswer(status)
        }
    }

    companion object {
        fun target(s: MovieStatus, far: Float): Offset = when (s) {
            MovieStatus.Want -> Offset(far, 0f)
            MovieStatus.Skip -> Offset(-far, 0f)
            MovieStatus.Watched, MovieStatus.Rewatch -> Offset(0f, -far)
            MovieStatus.Unsure -> Offset(0f, far)
        }

        // Maps a drag offset to the answer it points at, or null while below the threshold.
        fun at(x: Float, y: Float, threshold: Float): MovieStatus? = when {
            // Ties go horizontal: with x=50, y=-50 and threshold 40, 50 >= 50, so the result is
            // Want.
            x > threshold && abs(x) >= abs(y) -> MovieStatus.Want
            x < -threshold && abs(x) >= abs(y) -> MovieStatus.Skip
            y < -threshold && abs(y) > abs(x) -> MovieStatus.Watched
            y > threshold && abs(y) > abs(x) -> MovieStatus.Unsure
            else -> null
        }
    }
}
