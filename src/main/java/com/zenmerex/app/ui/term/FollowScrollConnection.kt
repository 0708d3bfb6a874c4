package com.zenmerex.app.ui.term

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Follow-to-end: прокрутка пользователем к истории отключает следование за концом,
 * прокрутка до самого низа — включает снова.
 * Возвращаем `Offset.Zero`/`Velocity.Zero`, не мешая реальному скроллу.
 */
private fun FollowScrollConnection(list: LazyListState, follow: MutableState<Boolean>): NestedScrollConnection =
    object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            when {
                consumed.y > 0f -> follow.value = false            // пользователь листает к истории -> OFF
                // canScrollForward is false only at the very end, so following resumes once the
                // bottom is actually reached.
                consumed.y < 0f && !list.canScrollForward -> follow.value = true   // дошли до низа -> ON
            }
            return Offset.Zero
        }
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            // Flings never turn following off. This catches a fling that reaches the bottom after
            // the drag stopped short of it.
            if (!list.canScrollForward) follow.value = true        // fling до упора низа -> ON
            return Velocity.Zero
        }
    }
