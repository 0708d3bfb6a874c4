package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyCategory

/**
 * Per-platform content for the shared Settings screen. Each implementation returns only the
 * rows meaningful on its platform.
 */
interface SettingsPlatform {
    /** What the build does with on-device keys, for the Privacy card. */
    val keyStorage: String

    /** A trailing line for the Privacy card. */
    val storageNote: String

    /** The body copy for the dynamic-color row, or `null` when the platform has no such setting. */
    val dynamicColorNote: String?

    /** Whether this platform actually honours dynamic colour. */
    val dynamicColorAvailable: Boolean get() = false

    /** Label for the diagnostics share action. */
    val shareLogLabel: String

    /** Share the diagnostic log text via the platform share sheet. */
    fun shareLog(text: String)

    /** Share one recorded action. Defaults to the log-share path. */
    fun shareText(text: String) = shareLog(text)

    /** Clear cache storage. */
    fun clearCaches()

    /** Platform-added drill-down pages. */
    val extraPages: List<SettingsExtraPage>

    /** The platform-added presence page, or `null` when the platform has none. */
    val presencePage: (@Composable (HappierClient) -> Unit)? get() = null

    /**
     * The `host:port` of a server this computer runs locally, or `null` when this
     * deployment doesn't run one.
     */
    val localHost: String? get() = null

    /** Whether the running build is on the computer that "this computer" describes. */
    val thisComputerHere: Boolean get() = false

    /** This computer's settings body. Renders nothing by default. */
    @Composable
    fun ThisComputerNodeSettings(machineId: String, onOpen: (String) -> Unit) {}

    /** This computer's rows on the security card. Renders nothing by default. */
    @Composable
    fun ThisComputerSecurityRows(onOpen: (String) -> Unit) {}

    /** Resolve a [ThisComputerSecurityRows] navigation key to its drill-down page. */
    @Composable
    fun ThisComputerPage(key: String) {}

    /** Notification-permission prompt banner. */
    @Composable
    fun NotificationsBanner()

    /** The notification delivery switches. */
    @Composable
    fun NotificationsDelivery(prefs: AppPrefs)

    /** Current delivery values. */
    val vibration: Boolean get() = false
    /**
     * Like [vibration], this reads false unless a platform overrides it, so a platform that never
     * supplies a value reports in-app sound as off.
     */
    val inAppSound: Boolean get() = false

    /**
     * The categories the system shade currently allows. A platform with no such source
     * returns none.
     */
    @Composable fun rememberSystemNotify(prefs: AppPrefs): Set<NotifyCategory> = emptySet()

    /** Called when a category's sound/vibrate switches change. No-op by default. */
    fun notifySoundChanged(c: NotifyCategory, sound: Boolean, vibrate: Boolean) {}

    /** Open the system notification screen for a category (no-op by default). */
    fun openNotifySystem(c: NotifyCategory) {}

    /** The OS-owned privacy rows. */
    @Composable
    fun PrivacySection(prefs: AppPrefs)
}
