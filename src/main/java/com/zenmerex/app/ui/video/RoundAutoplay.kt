package com.zenmerex.app.ui.video

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * На чём сходятся все, кто автоматически крутит кружок: больше трёх зараз
 * лента не потянет.
 */
object RoundAutoplay {
    /** Сколько кружков одновременно может крутиться само. */
    private const val MAX = 3

    private val held = mutableSetOf<Any>()

    /**
     * Счётчик — «сколько раз освободили место»: каждый уход кружка поднимает
     * его, и кружки, которым не хватило места, понимают, что пора попробовать
     * ещё раз.
     */
    val freed = mutableIntStateOf(0)

    /**
     * Занять место за кружком. `false` — в ленте уже мест нет.
     *
     * Свой кружок остаётся занятым.
     */
    fun take(owner: Any): Boolean = synchronized(this) {
        // An owner that already holds a slot gets true without taking another, so repeated take
        // calls are harmless.
        if (owner in held) {
            true
        } else if (held.size < MAX) {
            held.add(owner)
            true
        } else {
            false
        }
    }

    /** Отдать место. */
    fun release(owner: Any) {
        // Only an actual removal bumps freed; a second release, or one for an owner without a
        // slot, wakes nobody.
        if (synchronized(this) { held.remove(owner) }) {
            // Сообщаем ждущим, что место освободилось.
            freed.intValue = freed.intValue + 1
        }
    }
}
