package com.zenmerex.app.ui.video

import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Bucle de los gestos de zoom de la cámara: pinch con dos dedos y rueda del ratón
 * (rueda hacia arriba = acercar).
 *
 * Sólo actúa si la cámara permite más de 1x; si no, los eventos pasan sin consumirse.
 * Tras cada cambio de zoom se llama a [onZoom].
 */
internal suspend fun AwaitPointerEventScope.awaitZoomGestures(
    camera: RoundCamera,
    onZoom: () -> Unit,
) {
    while (true) {
        // The Initial pass sees events before child handlers, so consuming here keeps them from
        // children.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Sin zoom disponible, el evento se deja pasar sin consumir.
        if (camera.maxZoom <= 1f) continue
        if (event.type == PointerEventType.Scroll) {
            val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: continue
            if (dy != 0f) {
                // Each wheel notch scales by 1.12. For example, two notches up from 1x give
                // 1.2544x, and one up then one down returns to 1x.
                camera.zoomTo(camera.zoom * (if (dy < 0f) 1.12f else 1f / 1.12f))
                onZoom()
                event.changes.forEach { it.consume() }
            }
            continue
        }
        // Pinch: sólo con dos o más dedos pulsados; entonces se consumen los cambios.
        if (event.changes.count { it.pressed } < 2) continue
        val factor = event.calculateZoom()
        if (factor != 1f) {
            camera.zoomTo(camera.zoom * factor)
            onZoom()
        }
        // Consumed even when the factor is 1, so children never see a two-finger gesture.
        event.changes.forEach { it.consume() }
    }
}
