package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.text.ruPlural

/** Счётчик «пасхалки»: NEEDED быстрых тапов подряд открывает меню разработчика. */
object DeveloperTaps {
    const val NEEDED = 7              // сколько тапов нужно
    const val WINDOW_MS = 3_000L      // и уложиться в это окно (мс)

    data class Step(
        val taps: Int,          // новый счётчик
        val note: String?,      // подсказка пользователю (null — молчим)
        val unlock: Boolean,    // открыть меню разработчика
    )

    /** Один тап. Если с прошлого тапа прошло больше WINDOW_MS — счётчик начинается заново. */
    fun step(taps: Int, lastTapAt: Long, now: Long, open: Boolean): Step {
        if (open) return Step(0, "Меню разработчика уже открыто — внизу «О приложении»", false)
        /**
         * A gap longer than WINDOW_MS restarts at 1, because the current tap counts. A gap of
         * exactly WINDOW_MS keeps the streak going.
         */
        val count = if (now - lastTapAt > WINDOW_MS) 1 else taps + 1
        return if (count >= NEEDED) {
            // Unlocking returns a counter of 0, so the next streak starts fresh.
            Step(0, "Меню разработчика открыто — внизу «О приложении»", true)
        } else {
            val left = NEEDED - count
            // Hints start from the third tap. For example, count 3 leaves 4 and shows "Ещё 4
            // нажатия".
            val note = if (count >= 3) {
                "Ещё $left ${ruPlural(left, "нажатие", "нажатия", "нажатий")} — и откроется меню разработчика"
            } else null
            Step(count, note, false)
        }
    }
}
