package com.zenmerex.app.core.push

import com.zenmerex.app.notify.InAppNotify
import com.zenmerex.app.notify.NotifyCategory

/**
 * Resolves how a push is presented while the app is in the foreground, as
 * (list entry, banner, sound).
 *
 * The list entry and the in-app banner can differ: a non-Work section may
 * hide the banner but still keeps the list entry.
 */
data class PushOnScreen(val list: Boolean, val banner: Boolean, val sound: Boolean) {
    /**
     * Packs the flags as list=1, banner=2, sound=4; e.g. list with sound gives 5, all three give
     * 7, NONE gives 0.
     */
    val bits: Int get() = (if (list) 1 else 0) or (if (banner) 2 else 0) or (if (sound) 4 else 0)

    companion object {
        val NONE = PushOnScreen(list = false, banner = false, sound = false)

        // The foreground value is matched exactly; any string other than "off" or "silent" shows
        // banner, list entry and sound.
        fun of(section: NotifyCategory?, chatOpen: Boolean, foreground: String, inApp: InAppNotify): PushOnScreen = when {
            // An open chat swallows the push entirely: banner, list entry and sound.
            chatOpen -> NONE
            // Work (or an unknown section) follows the foreground setting:
            // off hides everything, silent keeps only the list entry.
            section == null || section == NotifyCategory.Work ->
                if (foreground == "off") NONE
                else if (foreground == "silent") PushOnScreen(list = true, banner = false, sound = false)
                else PushOnScreen(list = true, banner = true, sound = true)
            // Any other section follows the in-app banner/sound toggles; the list entry always stays.
            else -> PushOnScreen(list = true, banner = inApp.banner, sound = inApp.sound)
        }
    }
}
