package com.zenmerex.app.core.image

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Сколько пикселей реально нужно аватару — чтобы не хранить фото во весь экран там, где
 * его показывают крохотным.
 *
 * Размер нормализуется вверх к [STEPS]: близкие размеры дают одну запись, а не десятки
 * почти одинаковых.
 */
internal object AvatarSizes {

    /**
     * Допустимые стороны квадратного аватара, по возрастанию.
     * Это полные значения в пикселях, не масштабы.
     */
    val STEPS = intArrayOf(24, 32, 40, 48, 64, 96, 128, 192, 256)

    /**
     * Сколько пикселей хотим на [dp] при плотности [density], **без** нормализации к [STEPS].
     */
    fun exact(dp: Float, density: Float): Int =
        (dp * density).roundToInt().coerceAtLeast(1)

    /**
     * Ближайшее «ведро»: первый шаг, не меньше [px]. Больше последнего шага не идём —
     * тогда возвращается последний шаг.
     */
    fun pick(px: Int): Int = STEPS.firstOrNull { it >= px } ?: STEPS.last()

    /**
     * Нормализованный до ведра квадратный размер в пикселях. Небольшой допуск перед
     * округлением вверх не даёт погрешности float поднять размер на лишний пиксель.
     */
    fun side(dp: Float, density: Float): Int =
        pick(ceil(dp * density - 0.01f).toInt().coerceAtLeast(1))

    /**
     * Сырые пиксели → квадратный аватар для хранения.
     *
     * Сначала центр обрезается до квадрата по короткой стороне, затем уменьшается до [side].
     * Уменьшение — уже после обрезки, иначе сглаживание подмешает к краю то, что всё равно
     * выбросим.
     */
    fun face(src: Pixels, side: Int): Pixels {
        // The square edge is the short side, so nothing is stretched: a 300×200 source becomes
        // 200×200, taken from columns 50..249.
        val edge = minOf(src.width, src.height)
        val square = ImageScale.crop(src, edge, edge)
        // Downscale never enlarges, so a source smaller than side keeps its own edge instead of
        // being scaled up to it.
        return ImageScale.downscale(square, side, side)
    }
}
