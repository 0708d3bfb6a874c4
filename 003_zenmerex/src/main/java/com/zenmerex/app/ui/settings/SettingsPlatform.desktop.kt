/*
 * Supplies the desktop implementation of SettingsPlatform that the shared settings screens call
 * for logs, caches, storage wording, this-computer pages, desktop preferences, app lock, extra
 * pages and the presence group. Nearly every member depends on the desktop container read from
 * LocalDesktop. When the container is null, those members render nothing or yield null, and
 * several also require Windows. The object is remembered per container, so its plain properties
 * (extraPages, presencePage, localHost, thisComputerHere) are computed once when it is built and
 * are recomputed only when the container changes.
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
import com.zenmerex.desktop.DesktopContainer
import com.zenmerex.desktop.DesktopPaths
import com.zenmerex.desktop.FloatingAssistantGroup
import com.zenmerex.desktop.FloatingAssistantWindows
import com.zenmerex.desktop.floatingAssistantSettingsPage
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.LocalDesktop
import com.zenmerex.desktop.lock.WindowsUserCheck
import com.zenmerex.desktop.node.AllowedFoldersPage
import com.zenmerex.desktop.node.NodePage
import com.zenmerex.desktop.node.ThisComputerSecurity
import com.zenmerex.desktop.update.InstallFolderRow
import java.io.File
import java.net.InetAddress

@Composable
fun rememberSettingsPlatform(): SettingsPlatform {
    val container = LocalDesktop.current
    return remember(container) {
        object : SettingsPlatform {
            override val shareLogLabel = "Скопировать"
            /**
             * Log sharing on desktop is a clipboard copy, which is why the action label is a copy
             * label rather than a share label.
             */
            override fun shareLog(text: String) = DesktopClipboard.copy(text)
            override fun clearCaches() {
                // File.deleteRecursively returns false instead of throwing and keeps going past
                // entries it cannot delete, so each of the three locations is attempted and
                // partial failures are silently ignored.
                File(DesktopPaths.cacheDir, "cache-v1").deleteRecursively()
                DesktopPaths.spoolDir.deleteRecursively()
                File(DesktopPaths.cacheDir, "dictation").deleteRecursively()
            }

            override val keyStorage = "хранилище Windows (DPAPI)"
            override val storageNote =
                "Ключ аккаунта, доступы и настройки зашифрованы средствами Windows (DPAPI) — " +
                        "прочитать их может только ваша учётная запись на этом компьютере. " +
                        "Кэш истории — только в зашифрованном виде. Данные: ${DesktopPaths.dataDir}"

            /**
             * Null means the settings screen shows no note about dynamic colour on desktop.
             */
            override val dynamicColorNote: String? = null

            /**
             * Returns the container's own machine id only if it is present in the list and not
             * revoked. For example, own id "A" with "A" revoked gives null, and so does a null
             * container or an id missing from the list.
             */
            override fun thisMachineId(machines: Collection<MachineInfo>): String? =
                container?.ownMachineId()?.takeIf { own -> machines.any { it.id == own && !it.revoked } }

            /**
             * Same condition that guards the three this-computer composables below; if it is false
             * they draw nothing.
             */
            override val thisComputerHere: Boolean = container != null && PlatformInfo.isWindows

            @Composable
            override fun ThisComputerNodeSettings(machineId: String, onOpen: (String) -> Unit) {
                if (container != null && PlatformInfo.isWindows) NodePage(container, machineId, onOpen)
            }

            @Composable
            override fun ThisComputerSecurityRows(onOpen: (String) -> Unit) {
                if (container != null && PlatformInfo.isWindows) {
                    // The "security" key passed here is the one ThisComputerPage matches below, so
                    // the two strings must stay in sync.
                    com.zenmerex.desktop.node.ThisComputerSecurityRows(container) { onOpen("security") }
                }
            }

            @Composable
            override fun ThisComputerPage(key: String) {
                if (container == null || !PlatformInfo.isWindows) return
                // Only "folders" and "security" render content; any other key leaves the page
                // empty.
                when (key) {
                    "folders" -> AllowedFoldersPage(container.node)
                    "security" -> ThisComputerSecurity(container)
                }
            }

            @Composable
            override fun NotificationsBanner() = Unit

            @Composable
            override fun NotificationsDelivery(prefs: AppPrefs) {
                // Подписка на изменения настроек: секция перерисуется при их смене.
                LocalPrefsVersion.current
                // The prefs version is read before this early return, so the section still
                // recomposes on pref changes even when there is no container.
                val ctx = container ?: return
                // Each remembered value is seeded once from the prefs and then updated together
                // with the pref in its callback, so a switch flips immediately without waiting for
                // the prefs to be read again.
                var tray by remember { mutableStateOf(ctx.desktopPrefs.trayOnClose) }
                var autostart by remember { mutableStateOf(Autostart.enabled) }
                var titleBar by remember { mutableStateOf(ctx.desktopPrefs.customTitleBar) }
                // A stored null is shown as "", which is the key of the Auto option; the callback
                // at the end of the picker turns "" back into null. Choosing OpenGL stores
                // "OPENGL", and choosing Auto again stores null.
                var renderApi by remember { mutableStateOf(ctx.desktopPrefs.renderApi ?: "") }

                CornerNoticesGroup(ctx.desktopPrefs, ctx.corner)

                Group("Компьютер") {
                    SwitchRow(
                        "Сворачивать в трей при закрытии",
                        "ZenmeRex продолжит получать ответы; выход — из меню значка в трее",
                        tray, Icons.Outlined.Minimize, tone = Hue.Grey
                    ) { tray = it; ctx.desktopPrefs.trayOnClose = it }

                    // The custom title bar and renderer choice are offered only on Windows; the
                    // tray switch above appears on every desktop platform.
                    if (PlatformInfo.isWindows) {
                        RowDivider()
                        SwitchRow(
                            "Своя шапка окна",
                            "Выключите — будет системный заголовок. Применится после перезапуска",
                            titleBar, Icons.Outlined.WebAsset, tone = Hue.Violet
                        ) { titleBar = it; ctx.desktopPrefs.customTitleBar = it }

                        // Отрисовка окна; пустое значение — авто (DirectX), хранится как null.
                        RowDivider()
                        PickerRow(
                            title = "Отрисовка окна",
                            options = listOf(
                                Option("", "Авто (DirectX)", "Быстрее всего на большинстве компьютеров"),
                                Option(
                                    "OPENGL", "OpenGL",
                                    "Если окно после сворачивания белое или рисуется кусками"
                                ),
                                Option(
                                    "SOFTWARE_FAST", "Программная",
                                    "Без видеокарты: надёжнее всего, но медленнее"
                                )
                            ),
                            selected = renderApi,
                            subtitle = "Применится после перезапуска ZenmeRex",
                            icon = Icons.Outlined.Brush,
                            tone = Hue.Red
                        ) { v -> renderApi = v; ctx.desktopPrefs.renderApi = v.ifEmpty { null } }
                    }

                    // The install-folder row appears only when the updater reports itself
                    // available.
                    if (ctx.appUpdater.available) {
                        RowDivider()
                        InstallFolderRow(ctx)
                    }

                    // The autostart switch is hidden entirely where Autostart is unavailable,
                    // rather than being shown disabled.
                    if (Autostart.available) {
                        RowDivider()
                        SwitchRow(
                            "Запускать вместе с Windows",
                            "Сразу в трей, без окна",
                            autostart, Icons.Outlined.PowerSettingsNew, tone = Hue.Grey
                        ) {
                            Autostart.enabled = it
                            autostart = Autostart.enabled // фактическое состояние после записи
                        }
                    }
                }
            }

            @Composable
            override fun PrivacySection(prefs: AppPrefs) {
                // Подписка на изменения настроек: секция перерисуется при их смене.
                LocalPrefsVersion.current
                // Замок приложения проверяет учётную запись Windows относительно окна приложения.
                val ctx = LocalAppWindow.current
                // Keyed on the window, so a new user check is built only when the app window
                // changes; the lambda returns the window captured at that point.
                val check = remember(ctx) { WindowsUserCheck({ ctx }) }
                AppLockGroup(prefs, check)

                // The general preferences are placed under the protection group, below the
                // app-lock group.
                Group("Защита") { GeneralPrefsGroup() }
            }

            /**
             * listOfNotNull drops the entries whose condition fails. The hotkeys page is always
             * present, the avatar page only on Windows, and the floating-assistant page only with
             * a container and window support. The list therefore has one to three pages, in that
             * order.
             */
            override val extraPages: List<SettingsExtraPage> = listOfNotNull(
                SettingsExtraPage(
                    title = "Горячие клавиши",
                    subtitle = "Клавиатура и мышь в ZenmeRex",
                    icon = Icons.Outlined.Keyboard,
                    inAppGroup = true,
                    hue = Hue.Grey,
                    content = { KeymapScreen() }
                ),
                if (PlatformInfo.isWindows) SettingsExtraPage(
                    "3D-аватар",
                    "Покрутить облачко и переключить эмоции",
                    Icons.Outlined.ViewInAr,
                    false,
                    true,
                    content = { AvatarScreen() }
                ) else null,
                if (container != null && FloatingAssistantWindows.supported)
                    floatingAssistantSettingsPage(container.desktopPrefs, container.prefs) else null
            )

            /**
             * Uses the same condition as the floating-assistant page, so the presence group and
             * that page are either both present or both absent.
             */
            override val presencePage: (@Composable (HappierClient) -> Unit)? =
                if (container != null && FloatingAssistantWindows.supported)
                    { client -> FloatingAssistantGroup(container.desktopPrefs, client, appPrefs = container.prefs) }
                else null
            /**
             * COMPUTERNAME is read first. If it is unset, the name comes from the local-host
             * lookup, and runCatching turns a lookup failure into null. The value is taken once
             * when the object is built.
             */
            override val localHost: String? =
                System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        }
    }
}
