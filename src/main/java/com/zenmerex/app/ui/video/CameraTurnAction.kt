package com.zenmerex.app.ui.video

/** Acción que gira la cámara. */
class CameraTurnAction(private val camera: RoundCamera) : () -> Unit {
    /**
     * Usable wherever a () -> Unit callback is expected. Each call turns once.
     */
    override fun invoke() = camera.turn()
}
