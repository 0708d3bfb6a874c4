/*
 * Holds the fixed user-facing messages for camera and microphone failures, and maps an HRESULT to
 * one of them in of. Several codes share one message, zero gives the generic FAILED text, and any
 * unlisted code gives a message carrying the code in hex.
 */
package com.zenmerex.desktop.video

/** Русские тексты сбоев камеры и микрофона. */
object CameraWords {

    const val NONE = "Камера не найдена"
    const val PRIVACY = "Доступ к камере выключен в настройках Windows: «Параметры» → «Конфиденциальность» → «Камера»"
    const val BUSY = "Камера занята другой программой — закройте её и попробуйте снова"
    const val BUSY_OR_PRIVACY = "Камера занята другой программой или доступ к ней выключен в настройках Windows («Конфиденциальность» → «Камера»)"
    const val GONE = "Камера отключилась"
    const val LOST = "Камера перестала отвечать — записанное можно отправить"
    const val NOT_WRITTEN = "Видеосообщение не записалось"
    const val FAILED = "Камера не включилась"
    const val STILL_BUSY = "Камера ещё занята прошлой записью — попробуйте через несколько секунд"
    const val TURN_FAILED = "Другая камера не включилась — снимает прежняя"
    const val MIC_NONE = "Микрофон не найден — видео записывается без звука"
    const val MIC_PRIVACY = "Доступ к микрофону выключен в настройках Windows — видео записывается без звука"
    const val MIC_FAILED = "Микрофон не включился — видео записывается без звука"

    /** Текст ошибки по её HRESULT. */
    fun of(hr: Int) = when (hr) {
        -2147024891 -> BUSY_OR_PRIVACY
        -2147024875, -1072873822 -> GONE
        -2147024864, -2147024726, -1072875772, -1072873821 -> BUSY
        -1072845856 -> NONE
        // Zero gets the plain message with no hex suffix. Any other unlisted code, negatives
        // included, is printed as eight hex digits, so -1 shows as ffffffff.
        0 -> FAILED
        else -> "Камера не включилась (0x%08x)".format(hr)
    }
}
