package com.zenmerex.app.core.assistants

import kotlin.math.roundToInt

/**
 * Положение бейджа как доли свободного места по обеим осям (0..1), а не как
 * координаты, поэтому одна точка годится для любого размера области и поворота.
 */
data class PresencePoint(
    val x: Float,
    val y: Float,
    /** Необязательная метка дисплея; сохраняется в [encode]. */
    val display: String? = null,
) {
    /** Точка лежит в боковой полосе шириной [SIDE_PART] у левого или правого края. */
    val atSide: Boolean get() = x < SIDE_PART || x > 1f - SIDE_PART

    /** Прижата к ближайшему боковому краю; высота и дисплей сохраняются. */
    fun pressed(): PresencePoint = copy(x = if (x < 0.5f) 0f else 1f)

    /** Сдвинута в ближайший угол области. */
    fun corner(): PresencePoint = copy(
        x = if (x < 0.5f) 0f else 1f,
        y = if (y < 0.5f) 0f else 1f,
    )

    /** Верхний левый угол бейджа в пикселях области [areaWidth]×[areaHeight] — зеркало `of`. */
    fun topLeft(areaWidth: Int, areaHeight: Int, width: Int, height: Int): Pair<Int, Int> =
        (x * areaWidth - width / 2f).roundToInt().coerceIn(0, (areaWidth - width).coerceAtLeast(0)) to
            (y * areaHeight - height / 2f).roundToInt().coerceIn(0, (areaHeight - height).coerceAtLeast(0))

    /**
     * Format is "1;x;y" plus ";display" when present. Decode rejects any other leading tag. An
     * empty display writes a trailing ";" and reads back as null.
     */
    fun encode(): String = "1;$x;$y" + (display?.let { ";$it" } ?: "")

    companion object {
        /** Доля хода у каждого бокового края, которая считается краем. */
        const val SIDE_PART = 0.2f

        /**
         * Точка для бейджа, отпущенного в области: в боковой полосе хода он
         * прижимается к краю, иначе остаётся там, где его центр.
         */
        fun putDown(
            left: Float,
            top: Float,
            width: Float,
            height: Float,
            areaWidth: Float,
            areaHeight: Float,
            display: String? = null,
        ): PresencePoint {
            // The vertical position, and the horizontal one away from the side bands, is always
            // the badge centre as a fraction.
            val centered = of(left, top, width, height, areaWidth, areaHeight, display)
            val traveled = areaWidth - width
            // Бейдж не уже области — двигать некуда.
            if (traveled <= 0f) return centered
            val toSide = when {
                // Side bands are measured on the left edge against the travel, not on the centre.
                // Example: area 1000, badge 200, travel 800: left < 160 goes to x = 0, left > 640
                // goes to x = 1.
                left < traveled * SIDE_PART -> 0f
                left > traveled * (1f - SIDE_PART) -> 1f
                else -> return centered
            }
            return centered.copy(x = toSide)
        }

        // Centre as a fraction of the area, clamped to 0..1. Example: left 100, width 200, area
        // 1000 gives x = 0.2. A zero-size area gives 0.5.
        fun of(
            left: Float,
            top: Float,
            width: Float,
            height: Float,
            areaWidth: Float,
            areaHeight: Float,
            display: String? = null,
        ): PresencePoint = PresencePoint(
            x = if (areaWidth > 0f) ((left + width / 2f) / areaWidth).coerceIn(0f, 1f) else 0.5f,
            y = if (areaHeight > 0f) ((top + height / 2f) / areaHeight).coerceIn(0f, 1f) else 0.5f,
            display = display,
        )

        /** Вне границ / чужая версия — не упасть на битом значении: вернём null. */
        fun decode(raw: String?): PresencePoint? {
            if (raw == null) return null
            // With limit 4, a display containing ';' stays whole in the fourth part.
            val parts = raw.split(';', limit = 4)
            if (parts.size < 3 || parts[0] != "1") return null
            // The range check also rejects NaN, since NaN is in no range.
            val x = parts[1].toFloatOrNull()?.takeIf { it in 0f..1f } ?: return null
            val y = parts[2].toFloatOrNull()?.takeIf { it in 0f..1f } ?: return null
            val display = parts.getOrNull(3)?.takeIf { it.isNotEmpty() }
            return PresencePoint(x, y, display)
        }
    }
}
