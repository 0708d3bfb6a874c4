package com.zenmerex.app.notify

import com.zenmerex.app.AppPrefs

/*
 * Persistence for the notification settings in [AppPrefs]. All keys are namespaced `notify.*`.
 *
 * Work notifications keep using the existing notificationsEnabled / notificationPreview prefs;
 * other categories default ON.
 */

fun AppPrefs.categoryNotify(c: NotifyCategory): CategoryNotify =
    if (c == NotifyCategory.Work)
        /**
         * Work takes enabled and preview from the older prefs, but sound and vibrate come from its
         * own notify.* flags.
         */
        CategoryNotify(notificationsEnabled, flag("notify.work.sound", true), flag("notify.work.vibrate", true), notificationPreview)
    else
        CategoryNotify(
            flag("notify.${c.key}.enabled", true),
            flag("notify.${c.key}.sound", true),
            flag("notify.${c.key}.vibrate", true),
            flag("notify.${c.key}.preview", true),
        )

fun AppPrefs.setCategoryNotify(c: NotifyCategory, v: CategoryNotify) {
    if (c == NotifyCategory.Work) { notificationsEnabled = v.enabled; notificationPreview = v.preview }
    else {
        setFlag("notify.${c.key}.enabled", v.enabled)
        setFlag("notify.${c.key}.preview", v.preview)
    }
    // Sound and vibrate are written under the category key for every category, Work included.
    setFlag("notify.${c.key}.sound", v.sound)
    setFlag("notify.${c.key}.vibrate", v.vibrate)
}

/** In-app feedback: sound, vibration, and an in-app banner. */
var AppPrefs.inAppNotify: InAppNotify
    get() = InAppNotify(
        flag("notify.inApp.sound", true),
        flag("notify.inApp.vibrate", true),
        flag("notify.inApp.banner", true),
    )
    set(v) {
        // Reads default to true, so a flag that was never written counts as on.
        setFlag("notify.inApp.sound", v.sound)
        setFlag("notify.inApp.vibrate", v.vibrate)
        setFlag("notify.inApp.banner", v.banner)
    }
