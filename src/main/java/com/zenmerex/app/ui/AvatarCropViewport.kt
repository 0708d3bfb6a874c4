package com.zenmerex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

import com.attafitamim.krop.core.crop.CropState
import com.attafitamim.krop.core.crop.DragHandle
import com.attafitamim.krop.core.crop.findHandle
import com.attafitamim.krop.core.utils.ViewMat
import com.attafitamim.krop.core.utils.ZoomLimits
import com.attafitamim.krop.core.utils.keepAspect
import com.attafitamim.krop.core.utils.resize
import com.attafitamim.krop.core.utils.viewMat

/**
 * Вьюпорт кропа аватара: панорама, зум и изменение размера региона.
 * Все изменения региона проходят через [setAvatarSquare], после чего
 * рамка на экране удерживается на прежнем месте.
 */
class AvatarCropViewport(val state: CropState) {
    val view: ViewMat = viewMat()
    /**
     * Until fit() runs, the source size stands in for the viewport size. fit() replaces these
     * limits.
     */
    private var limits: ZoomLimits = ZoomLimits(state.src.size, state.src.size, 32)

    /** Вписывает регион в вьюпорт [size] с отступом [padding]; слишком малый вьюпорт игнорируется. */
    fun fit(size: IntSize, padding: Float) {
        // A padding that leaves no positive area is skipped. For example, width 40 with padding 20
        // would give a zero-width screen rect.
        if (size.width <= 2 * padding || size.height <= 2 * padding) return
        val screen = Rect(padding, padding, size.width - padding, size.height - padding)
        view.snapFit(view.matrix.map(state.region), screen)
        view.setOriginalScale(state.defaultRegion, screen)
        limits = ZoomLimits(state.src.size, size, 32)
    }

    /** Текущий регион в экранных координатах. */
    fun getFrame(): Rect = view.matrix.map(state.region)

    /** Подгоняет вид так, чтобы регион снова занимал рамку [screen]. */
    private fun keepFrame(screen: Rect) {
        view.snapFit(view.matrix.map(state.region), screen)
    }

    /** Сдвигает регион против движения пальца (дельта в экранных пикселях). */
    fun pan(delta: Offset) {
        val before = getFrame()
        // Dividing by view.scale converts screen pixels into region units. At scale 2, a 10 px
        // drag moves the region 5 units against the finger.
        state.setAvatarSquare(state.region.translate(-delta / view.scale))
        // The view is refit so the changed region lands back on the frame captured before the
        // change.
        keepFrame(before)
    }

    fun zoomStart(center: Offset) {
        view.zoomStart(center)
    }

    /** Зумит вид и переносит регион так, чтобы он совпал с прежней экранной рамкой. */
    fun zoom(scale: Float, center: Offset) {
        val before = getFrame()
        view.zoom(center, scale, limits)
        // The old screen frame, mapped through the post-zoom inverse matrix, gives the source rect
        // now under that frame. That rect becomes the region.
        state.setAvatarSquare(view.invMatrix.map(before))
        keepFrame(before)
    }

    /** Ищет хендл стиля аватара рядом с точкой [position] в радиусе [radius] экранных пикселей. */
    fun beginResize(position: Offset, radius: Float): DragHandle? {
        val local = view.invMatrix.map(position)
        // The hit threshold is passed squared and in source units.
        return avatarCropStyle.handles.findHandle(state.region, local, (radius / view.scale).let { it * it })
            ?.takeIf { it in avatarCropStyle.handles }
            ?.let { DragHandle(it, local, state.region) }
    }

    /** Меняет размер региона за хендл, сохраняя соотношение сторон исходного региона. */
    fun resize(handle: DragHandle, position: Offset) {
        state.setAvatarSquare(
            handle.initialRegion
                .resize(handle.handle, view.invMatrix.map(position) - handle.initialPos, limits.minCropSize)
                .keepAspect(handle.initialRegion),
        )
    }
}
