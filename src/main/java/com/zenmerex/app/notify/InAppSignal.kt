package com.zenmerex.app.notify

/**
 * In-app signal mode preference.
 */
object InAppSignal {
    enum class Mode { Normal, Vibrate, Silent }

    /** Resolve the (sound, vibrate) pair for a setting. Do-not-disturb
     *  and silent enable neither; vibrate mode never plays sound. */
    fun decide(
        mode: Mode,
        doNotDisturb: Boolean,
        prefs: InAppNotify,
    ): Pair<Boolean, Boolean> {
        if (doNotDisturb || mode == Mode.Silent) return false to false
        // Vibrate mode drops sound but keeps the vibrate preference: sound=true, vibrate=true
        // gives (false, true).
        return if (mode == Mode.Vibrate) false to prefs.vibrate else prefs.sound to prefs.vibrate
    }
}
