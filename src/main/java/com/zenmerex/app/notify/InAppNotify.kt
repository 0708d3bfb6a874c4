package com.zenmerex.app.notify

/**
 * In-app (foreground) notification preferences.
 */
data class InAppNotify(val sound: Boolean, val vibrate: Boolean, val banner: Boolean)
