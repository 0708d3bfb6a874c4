/*
 * Wraps a camera's hardware zoom control obtained through COM. of asks the source for the
 * camera-control interface, reads the zoom range, and returns an instance only when that range is
 * usable. The instance owns the interface pointer, turns a factor into a device value through
 * zoomValue on set, and releases the pointer on close, so set must not follow close.
 */
package com.zenmerex.desktop.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.desktop.lock.Com
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/** Открытый аппаратный зум одной камеры — диапазон и его запись в камеру. */
class CameraZoom private constructor(
    private val control: Pointer,
    val min: Int,
    val max: Int,
    private val step: Int,
) : AutoCloseable {

    /** Во сколько раз камера приближает на максимуме. */
    val maxFactor: Float = zoomFactorMax(min, max)

    /** Выставить зум по коэффициенту приближения. */
    fun set(factor: Float) {
        // IAMCameraControl::Set
        Com.call(control, 4, ZOOM, zoomValue(factor, min, max, step), MANUAL)
    }

    override fun close() = Com.release(control)

    internal companion object {
        private val IID_IAMCameraControl = Mf.guid("{C6E13370-30AC-11d0-A18C-00A0C9118956}")
        // ZOOM is the property index passed to both GetRange and Set. MANUAL is the flag sent with
        // Set and also the capability bit tested in of.
        private const val ZOOM = 3
        private const val MANUAL = 2

        fun of(source: Pointer): CameraZoom? {
            val out = PointerByReference()
            // QueryInterface
            if (Com.call(source, 0, IID_IAMCameraControl, out) != 0 || out.value == null) return null
            val min = IntByReference(); val max = IntByReference(); val step = IntByReference()
            val def = IntByReference(); val caps = IntByReference()
            // IAMCameraControl::GetRange
            val hr = Com.call(out.value, 3, ZOOM, min, max, step, def, caps)
            // The acquired pointer is released and null returned if GetRange fails, the range is
            // empty or reversed, manual control is not offered, or the range gives no
            // magnification above 1.
            if (hr != 0 || max.value <= min.value || (caps.value and MANUAL) == 0 || zoomFactorMax(min.value, max.value) <= 1f) {
                Com.release(out.value); return null
            }
            AppLog.i("Webcam", "zoom ${min.value}..${max.value} step ${step.value}")
            return CameraZoom(out.value, min.value, max.value, step.value)
        }
    }
}
