/*
 * Supplies the desktop version of the settings platform hooks as one anonymous object, built from
 * the current LocalDesktop value. Almost every member first checks that a desktop is present, and
 * several also check PlatformInfo.isWindows. When a check fails, the member yields null, draws
 * nothing or skips its rows. Switches and pickers keep their own Compose state and write each
 * change straight into desktop.desktopPrefs, so the on-screen value and the stored value move
 * together. Plain values such as localHost and extraPages are computed once, when the object is
 * created.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Minimize
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.WebAsset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.desktop.Autostart
import com.zenmerex.desktop.CornerNoticesGroup
import com.zenmerex.desktop.DesktopClipboard
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.FloatingAssistantGroup
import com.zenmerex.desktop.FloatingAssistantWindows
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.LocalDesktop
import com.zenmerex.desktop.floatingAssistantSettingsPage
import com.zenmerex.desktop.lock.WindowsUserCheck
import com.zenmerex.desktop.node.AllowedFoldersPage
import com.zenmerex.desktop.node.NodePage
import com.zenmerex.desktop.node.ThisComputerSecurity
import com.zenmerex.desktop.node.ThisComputerSecurityRows
import com.zenmerex.desktop.update.InstallFolderRow

import java.io.File
import java.net.InetAddress

/**
 * Returns the same object across recompositions and builds a new one only when the LocalDesktop
 * value changes.
 */
@Composable
fun rememberSettingsPlatform(): SettingsPlatform {
    // May be null; every member that needs the desktop guards on it instead of failing.
    val desktop = LocalDesktop.current
    // Because the key is the desktop, the vals below are computed once per desktop instance, not
    // on every recomposition.
    return remember(desktop) {
        object : SettingsPlatform {
            override val keyStorage = "хранилище Windows (DPAPI)"
            /**
             * The data path is placed into the text when the object is built, so a later change to
             * DesktopPaths.dataDir is not shown until the object is recreated.
             */
            override val storageNote = "Ключ аккаунта, доступы и настройки зашифрованы " +
                "средствами Windows (DPAPI) — прочитать их может только ваша учётная " +
                "запись на этом компьютере. Кэш истории — только в зашифрованном виде. " +
                "Данные: ${DesktopPaths.dataDir}"
            /**
             * Uses the COMPUTERNAME environment variable first. If it is unset, it asks for the
             * local host name. Any exception from that lookup becomes null instead of failing the
             * settings screen.
             */
            override val localHost: String? = System.getenv("COMPUTERNAME")
                ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            override val dynamicColorNote: String? = null

            /**
             * Returns our own id only when the list has it and it is not revoked. A revoked or
             * absent own machine gives null, and so does a missing desktop.
             */
            override fun thisMachineId(machines: Collection<MachineInfo>): String? =
                desktop?.ownMachineId()?.takeIf { own -> machines.any { it.id == own && !it.revoked } }

            /**
             * On desktop, sharing a log copies its text to the clipboard, and the label says so.
             */
            override val shareLogLabel = "Скопировать"
            override fun shareLog(text: String) = DesktopClipboard.copy(text)

            /**
             * Each call removes its directory tree if it exists. The Boolean results are not
             * checked, so one failed delete does not stop the next.
             */
            override fun clearCaches() {
                File(DesktopPaths.cacheDir, "cache-v1").deleteRecursively()
                DesktopPaths.spoolDir.deleteRecursively()
                File(DesktopPaths.cacheDir, "dictation").deleteRecursively()
            }

            /**
             * A page is offered only when a desktop exists and floating assistant windows are
             * supported; otherwise this is null.
             */
            override val presencePage: (@Composable (com.zenmerex.app.core.sync.HappierClient) -> Unit)? =
                if (desktop != null && FloatingAssistantWindows.supported) {
                    { client -> FloatingAssistantGroup(desktop.desktopPrefs, client, appPrefs = desktop.prefs) }
                } else {
                    null
                }

            /**
             * Computed on every read, so it follows the desktop and the platform without caching.
             */
            override val thisComputerHere: Boolean
                get() = desktop != null && PlatformInfo.isWindows

            /**
             * Draws rows only on Windows with a desktop; otherwise it draws nothing.
             */
            @Composable
            override fun ThisComputerSecurityRows(onOpen: (String) -> Unit) {
                if (desktop != null && PlatformInfo.isWindows) {
                    // The qualified name calls the top-level composable of the same name, not this
                    // member. Whatever that composable reports, this opens the "security" key,
                    // which ThisComputerPage handles.
                    com.zenmerex.desktop.node.ThisComputerSecurityRows(desktop) { onOpen("security") }
                }
            }

            @Composable
            override fun ThisComputerNodeSettings(machineId: String, onOpen: (String) -> Unit) {
                // Passes onOpen through unchanged, so the node page chooses which key to open.
                if (desktop != null && PlatformInfo.isWindows) NodePage(desktop, machineId, onOpen)
            }

            @Composable
            override fun ThisComputerPage(key: String) {
                if (desktop != null && PlatformInfo.isWindows) {
                    // Only "folders" and "security" render anything; any other key leaves the page
                    // empty.
                    when (key) {
                        "folders" -> AllowedFoldersPage(desktop.node)
                        "security" -> ThisComputerSecurity(desktop)
                    }
                }
            }

            /**
             * Draws nothing on desktop.
             */
            @Composable
            override fun NotificationsBanner() {
            }

            @Composable
            override fun NotificationsDelivery(prefs: AppPrefs) {
                LocalPrefsVersion.current // перерисовка при смене настроек
                // With no desktop, the whole section is skipped, including the corner notices.
                val d = desktop ?: return
                // The remember blocks have no keys, so each one reads desktopPrefs only once.
                // Every change handler below writes both the local state and the stored pref to
                // keep them equal.
                var trayOnClose by remember { mutableStateOf(d.desktopPrefs.trayOnClose) }
                var autostart by remember { mutableStateOf(Autostart.enabled) }
                var customTitleBar by remember {
                    mutableStateOf(d.desktopPrefs.customTitleBar)
                }
                // A stored null becomes "" so it matches the key of the Auto option. The change
                // handler maps "" back to null. For example, choosing Auto stores null, and
                // choosing OPENGL stores "OPENGL".
                var renderApi by remember { mutableStateOf(d.desktopPrefs.renderApi ?: "") }
                CornerNoticesGroup(d.desktopPrefs, d.corner)
                Group("Компьютер") {
                    SwitchRow(
                        "Сворачивать в трей при закрытии",
                        "ZenmeRex продолжит получать ответы; выход — из меню значка в трее",
                        trayOnClose, Icons.Outlined.Minimize, tint = Hue.Grey,
                    ) {
                        trayOnClose = it
                        d.desktopPrefs.trayOnClose = it
                    }
                    // The title bar and renderer rows appear only on Windows.
                    if (PlatformInfo.isWindows) {
                        RowDivider()
                        SwitchRow(
                            "Своя шапка окна",
                            "Выключите — будет системный заголовок. Применится после перезапуска",
                            customTitleBar, Icons.Outlined.WebAsset, tint = Hue.Violet,
                        ) {
                            customTitleBar = it
                            d.desktopPrefs.customTitleBar = it
                        }
                        RowDivider()
                        PickerRow(
                            "Отрисовка окна",
                            listOf(
                                Option("", "Авто (DirectX)",
                                    "Быстрее всего на большинстве компьютеров"),
                                Option("OPENGL", "OpenGL",
                                    "Если окно после сворачивания белое или рисуется кусками"),
                                Option("SOFTWARE_FAST", "Программная",
                                    "Без видеокарты: надёжнее всего, но медленнее"),
                            ),
                            renderApi,
                            note = "Применится после перезапуска ZenmeRex",
                            icon = Icons.Outlined.Brush, tint = Hue.Red,
                        ) {
                            renderApi = it
                            d.desktopPrefs.renderApi = it.ifEmpty { null }
                        }
                    }
                    // The install folder row is shown only while the app updater reports itself
                    // available.
                    if (d.appUpdater.available) {
                        RowDivider()
                        InstallFolderRow(d)
                    }
                    if (Autostart.available) {
                        RowDivider()
                        SwitchRow(
                            "Запускать вместе с Windows",
                            "Сразу в трей, без окна",
                            autostart, Icons.Outlined.PowerSettingsNew, tint = Hue.Grey,
                        ) {
                            // If setEnabled leaves Autostart.enabled unchanged, the switch returns
                            // to its old position on the next draw.
                            Autostart.setEnabled(it)
                            autostart = Autostart.enabled // что реально записалось
                        }
                    }
                }
            }

            /**
             * listOfNotNull drops the pages whose condition failed, and the order stays hotkeys,
             * avatar, floating assistant. For example, off Windows with no floating window
             * support, only the hotkeys page is left.
             */
            override val extraPages: List<SettingsExtraPage> = listOfNotNull(
                SettingsExtraPage(
                    title = "Горячие клавиши",
                    subtitle = "Клавиатура и мышь в ZenmeRex",
                    icon = Icons.Outlined.Keyboard,
                    true,
                    hue = Hue.Grey,
                    content = { KeymapScreen() },
                ),
                if (PlatformInfo.isWindows) {
                    // The avatar page is added only on Windows.
                    SettingsExtraPage(
                        title = "3D-аватар",
                        subtitle = "Покрутить облачко и переключить эмоции",
                        icon = Icons.Outlined.ViewInAr,
                        wide = true,
                        content = { AvatarScreen() },
                    )
                } else null,
                // Плавающий ассистент — только там, где поддерживаются его окна.
                if (desktop != null && FloatingAssistantWindows.supported) {
                    // Built once with the desktop prefs from when the object was created.
                    floatingAssistantSettingsPage(desktop.desktopPrefs, desktop.prefs)
                } else null,
            )

            @Composable
            override fun PrivacySection(prefs: AppPrefs) {
                // The read below subscribes this section to settings changes so it redraws when
                // they happen.
                LocalPrefsVersion.current // перерисовка при смене настроек
                val window = LocalAppWindow.current
                // The check receives a lambda that returns the window, and it is rebuilt whenever
                // LocalAppWindow changes.
                val winCheck = remember(window) { WindowsUserCheck({ window }) }
                // The app lock rows receive both the shared prefs and the Windows user check.
                AppLockGroup(prefs, winCheck)
                Group("Защита") {
                    GeneralPrefsGroup()
                }
            }
        }
    }
}
