package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyCategory

/**
 * Платформенные части экрана настроек.
 */
interface SettingsPlatform {
    /** Где хранится ключ. */
    val keyStorage: String

    /** Пояснение о хранении данных на этой платформе. */
    val storageNote: String

    /** Пояснение о динамических цветах; `null` — пояснения нет. */
    val dynamicColorNote: String?

    /** Доступны ли динамические цвета на этой платформе. */
    val dynamicColorAvailable: Boolean get() = false

    /** Подпись строки «поделиться логом». */
    val shareLogLabel: String

    /** Поделиться текстом лога. */
    fun shareLog(text: String)

    /** Поделиться произвольным текстом; по умолчанию — как логом. */
    fun shareText(text: String) = shareLog(text)

    /** Очистить кэши. */
    fun clearCaches()

    /** Доп. drill-in страницы платформы. */
    val extraPages: List<SettingsExtraPage>

    /** Экран присутствия устройств; `null` — его нет. */
    val presencePage: (@Composable (HappierClient) -> Unit)? get() = null

    /** Хост локального агента; `null` — неизвестен. */
    val localHost: String? get() = null

    /** Id этой машины среди [machines]. */
    fun thisMachineId(machines: Collection<MachineInfo>): String? =
        currentMachineId(machines, localHost, true)

    /** Есть ли на этой платформе «этот компьютер». */
    val thisComputerHere: Boolean get() = false

    /**
     * Настройки узла этого компьютера; по умолчанию ничего не рисует.
     */
    @Composable
    fun ThisComputerNodeSettings(
        machineId: String,
        onOpen: (String) -> Unit,
    ) = Unit

    /**
     * Строки безопасности этого компьютера; по умолчанию ничего не рисует.
     */
    @Composable
    fun ThisComputerSecurityRows(onOpen: (String) -> Unit) = Unit

    /**
     * Страница этого компьютера по ключу; по умолчанию ничего не рисует.
     */
    @Composable
    fun ThisComputerPage(key: String) = Unit

    /**
     * Баннер об уведомлениях.
     */
    @Composable
    fun NotificationsBanner()

    /**
     * Блок доставки уведомлений.
     */
    @Composable
    fun NotificationsDelivery(prefs: AppPrefs)

    /** Поддерживается ли вибрация. */
    val vibration: Boolean get() = false

    /** Поддерживается ли звук в приложении. */
    val inAppSound: Boolean get() = false

    /**
     * Категории, включённые в системных настройках; по умолчанию пусто.
     */
    @Composable
    fun rememberSystemNotify(prefs: AppPrefs): Set<NotifyCategory> = emptySet()

    /** Сообщает платформе о смене звука и вибрации категории. */
    fun notifySoundChanged(c: NotifyCategory, sound: Boolean, vibrate: Boolean) = Unit

    /** Открывает системные настройки уведомлений категории. */
    fun openNotifySystem(c: NotifyCategory) = Unit

    /** Секция приватности. */
    @Composable
    fun PrivacySection(prefs: AppPrefs)
}
