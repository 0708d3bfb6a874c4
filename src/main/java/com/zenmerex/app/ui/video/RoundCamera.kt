package com.zenmerex.app.ui.video

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import java.io.File

/**
 * Кружок, который камера пишет прямо в файл.
 *
 * Где записи нет, [available] = false.
 */
interface RoundCamera {
    /**
     * Several defaults depend on this: offered copies it, and withAccess reports CameraMissing
     * when it is false. canLight likewise follows front, so an implementation that overrides front
     * also changes whether light is offered unless it overrides canLight as well.
     */
    val available: Boolean

    /** Предлагать ли запись; по умолчанию — когда камера есть. */
    val offered: Boolean get() = available

    /** Сколько мсек уже записано. */
    val elapsedMs: Long

    /** Пояснение для пользователя, если оно есть; по умолчанию нет. */
    val note: String? get() = null

    /** Есть ли чем переключить камеру — кнопка видна, когда есть. */
    val canTurn: Boolean get() = false

    /** Смотрит ли текущая камера вперёд (фронтальная). */
    val front: Boolean get() = true

    /** Переключить камеру. */
    fun turn() {}

    /** Максимальное приближение; по умолчанию без зума. */
    val maxZoom: Float get() = 1f

    /** Во сколько раз кадр сейчас приближен. */
    val zoom: Float get() = 1f

    /** Приблизить кадр в [factor] раз. */
    fun zoomTo(factor: Float) {}

    /** Камера ещё запускается. */
    val starting: Boolean get() = false

    /** Есть ли у текущей камеры подсветка; по умолчанию — только у фронтальной. */
    val canLight: Boolean get() = front

    // --- доступ и ошибки ---

    /**
     * Разузнать, можно ли включать запись, и передать в [then] причину отказа
     * (null — можно).
     */
    fun withAccess(then: (RecordTrouble?) -> Unit) =
        then(if (available) null else RecordTrouble.CameraMissing)

    /** Перевод ошибки движка в понятную причину, если её удаётся распознать. */
    fun troubleOf(why: String): RecordTrouble? = null

    /** Начинает запись в [file]; [onFailed] — с причиной сбоя, [onLimit] — по достижении предела. */
    fun start(file: File, onFailed: (why: String) -> Unit, onLimit: () -> Unit)

    /** Останавливает запись; файл (или null при неудаче) уходит в колбэк. */
    fun stop(onDone: (File?) -> Unit)

    /** Обрывает запись. */
    fun cancel()

    /** Живой кадр с камеры; [mask] — форма кружка. */
    @Composable
    fun Preview(modifier: Modifier, mask: Shape)
}
