/*
 * Describes every settings sub-screen as one enum entry carrying its title, subtitle, icon, tile
 * group, an optional parent and an optional own colour. Three computed properties build the
 * navigation hierarchy from those fields. listed is true only when there is no parent, hue walks
 * up the parent chain until it finds a colour, and section walks up to the top page. Each subpage
 * is declared after its parent, so the parent constant already exists when it is passed in.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeveloperMode
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WebAsset
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.ui.graphics.vector.ImageVector

import com.zenmerex.app.ui.Hue

/**
 * Подэкран настроек: свой заголовок, своя кнопка «назад» и свой контент.
 *
 * Страница с [parent] — подстраница, а не отдельный раздел: на главную
 * настроек она не попадает, и «назад» с неё возвращается в родителя,
 * а не на главную.
 *
 * [listed] вытекает из иерархии сам: совпадает с «не подстраница».
 */
enum class Page(
    val title: String,
    /** Подпись строки главной настроек: что здесь настраивается. */
    val subtitle: String,
    val icon: ImageVector,
    val group: PageGroup,
    /** Хвост цепочки «назад»: куда возвращает эта страница. null — на главную. */
    val parent: Page? = null,
    private val ownHue: Hue? = null,
) {
    /**
     * A section page that two subpages point to as their parent: Invites takes its Violet colour
     * from here, while Server sets its own Blue.
     */
    Account(
        title = "Аккаунт и устройства",
        subtitle = "Подключить телефон, пригласить, выйти",
        icon = Icons.Outlined.AccountCircle,
        group = PageGroup.Top,
        ownHue = Hue.Violet,
    ),
    /**
     * PremiumAdmin has no colour of its own, so it resolves to this Amber through parent.
     */
    Premium(
        title = "Премиум",
        subtitle = "",
        icon = Icons.Filled.WorkspacePremium,
        group = PageGroup.Top,
        ownHue = Hue.Amber,
    ),
    Achievements(
        title = "Достижения",
        subtitle = "",
        icon = Icons.Outlined.EmojiEvents,
        group = PageGroup.Top,
        ownHue = Hue.Violet,
    ),

    // ── Ежедневные дела ─────────────────────────────────────────────

    Appearance(
        title = "Внешний вид",
        subtitle = "Темы, цвета, шрифт, размер текста",
        icon = Icons.Outlined.Palette,
        group = PageGroup.Daily,
        ownHue = Hue.Violet,
    ),
    /**
     * The parent of the four Notify* subpages, so back from any of them returns here. Each of
     * those subpages sets its own colour, so this Red is not inherited.
     */
    Notifications(
        title = "Уведомления",
        subtitle = "Кто может беспокоить, звук и текст",
        icon = Icons.Outlined.Notifications,
        group = PageGroup.Daily,
        ownHue = Hue.Red,
    ),
    /**
     * ChatView takes its colour from here: its ownHue is null, so hue falls through to Chats.hue,
     * which is Blue.
     */
    Chats(
        title = "Чаты",
        subtitle = "Что видно в переписке, отправка, новые чаты, файлы",
        icon = Icons.AutoMirrored.Outlined.Chat,
        group = PageGroup.Daily,
        ownHue = Hue.Blue,
    ),
    /**
     * SpeechServer sets Green itself, which matches what it would inherit anyway.
     */
    Speech(
        title = "Голос и речь",
        subtitle = "Язык, какой компьютер слушает и говорит, словарь",
        icon = Icons.Outlined.Mic,
        group = PageGroup.Daily,
        ownHue = Hue.Green,
    ),
    Assistants(
        title = "Ассистенты",
        subtitle = "Настройки каждого ассистента",
        icon = Icons.Outlined.AutoAwesome,
        group = PageGroup.Ai,
        ownHue = Hue.Pink,
    ),

    // ── Ассистенты ──────────────────────────────────────────────────

    Subscriptions(
        title = "Подписки и лимиты",
        subtitle = "Claude, Codex: сколько осталось, аккаунты и ключи",
        icon = Icons.Outlined.Speed,
        group = PageGroup.Ai,
        ownHue = Hue.Amber,
    ),
    /**
     * Terminal points here, but it keeps Grey instead of this Blue.
     */
    Computers(
        title = "Компьютеры",
        subtitle = "Агенты, версии, голос, окно команд",
        icon = Icons.Outlined.Computer,
        group = PageGroup.Ai,
        ownHue = Hue.Blue,
    ),

    // ── Служебное ───────────────────────────────────────────────────

    Privacy(
        title = "Приватность и защита",
        subtitle = "Где хранятся ваши данные и ключи",
        icon = Icons.Outlined.Lock,
        group = PageGroup.Help,
        ownHue = Hue.Leaf,
    ),
    /**
     * This is the parent with the most subpages. Report, Changelog and Developer set no colour, so
     * they show Grey through this entry. Diagnostics overrides that with Red.
     */
    About(
        title = "О приложении",
        subtitle = "Версия, обновление, что нового, сообщить о проблеме",
        icon = Icons.Outlined.Info,
        group = PageGroup.Help,
        ownHue = Hue.Grey,
    ),

    // ── Подстраницы ─────────────────────────────────────────────────
    // На главную настроек не попадают, «назад» ведёт в родителя
    // через [parent]/[section].

    NotifyPeople(
        title = "Люди",
        subtitle = "",
        icon = Icons.Outlined.People,
        group = PageGroup.Daily,
        parent = Notifications,
        ownHue = Hue.Blue,
    ),
    /**
     * This subpage has the same title as the Assistants section, but it is a separate entry under
     * Notifications, and its section is Notifications.
     */
    NotifyAssistants(
        title = "Ассистенты",
        subtitle = "",
        icon = Icons.Outlined.AutoAwesome,
        group = PageGroup.Daily,
        parent = Notifications,
        ownHue = Hue.Pink,
    ),
    NotifyWork(
        title = "Работа",
        subtitle = "",
        icon = Icons.Outlined.WorkOutline,
        group = PageGroup.Daily,
        parent = Notifications,
        ownHue = Hue.Orange,
    ),
    NotifyInApp(
        title = "Когда приложение открыто",
        subtitle = "",
        icon = Icons.Outlined.WebAsset,
        group = PageGroup.Daily,
        parent = Notifications,
        ownHue = Hue.Violet,
    ),
    /**
     * A subpage without ownHue. Its hue resolves to Chats' Blue, its section resolves to Chats,
     * and listed is false.
     */
    ChatView(
        title = "Что видно в переписке",
        subtitle = "",
        icon = Icons.Outlined.Visibility,
        group = PageGroup.Daily,
        parent = Chats,
    ),
    /**
     * This subpage has no colour of its own, so hue resolves to Grey through About.
     */
    Report(
        title = "Сообщить о проблеме",
        subtitle = "",
        icon = Icons.Outlined.BugReport,
        group = PageGroup.Help,
        parent = About,
    ),
    Changelog(
        title = "История изменений",
        subtitle = "",
        icon = Icons.Outlined.Info,
        group = PageGroup.Help,
        parent = About,
    ),
    /**
     * A subpage under Account. With ownHue null, hue resolves to Account's Violet.
     */
    Invites(
        title = "Пригласить друзей",
        subtitle = "",
        icon = Icons.Outlined.PersonAdd,
        group = PageGroup.Top,
        parent = Account,
    ),
    PremiumAdmin(
        title = "Подписки людей",
        subtitle = "",
        icon = Icons.Outlined.Person,
        group = PageGroup.Top,
        parent = Premium,
    ),
    /**
     * Its own Blue takes precedence over the parent's Violet, because ownHue is checked first in
     * hue.
     */
    Server(
        title = "Сервер и туннель",
        subtitle = "",
        icon = Icons.Outlined.Dns,
        group = PageGroup.Top,
        parent = Account,
        ownHue = Hue.Blue,
    ),
    SpeechServer(
        title = "Свой сервер распознавания",
        subtitle = "",
        icon = Icons.Outlined.Mic,
        group = PageGroup.Daily,
        parent = Speech,
        ownHue = Hue.Green,
    ),
    /**
     * Its own Red overrides the Grey it would otherwise inherit from About.
     */
    Diagnostics(
        title = "Диагностика",
        subtitle = "",
        icon = Icons.Outlined.MonitorHeart,
        group = PageGroup.Help,
        parent = About,
        ownHue = Hue.Red,
    ),
    /**
     * Its group Ai repeats its parent's group. Every subpage here uses the same group as its
     * parent.
     */
    Terminal(
        title = "Окно команд",
        subtitle = "",
        icon = Icons.Outlined.Terminal,
        group = PageGroup.Ai,
        parent = Computers,
        ownHue = Hue.Grey,
    ),
    /**
     * Back from here returns to Subscriptions. section also resolves to Subscriptions, because
     * that entry has no parent.
     */
    Readings(
        title = "Все показания лимитов",
        subtitle = "",
        icon = Icons.Outlined.Speed,
        group = PageGroup.Ai,
        parent = Subscriptions,
        ownHue = Hue.Amber,
    ),
    Developer(
        title = "Меню разработчика",
        subtitle = "",
        icon = Icons.Outlined.DeveloperMode,
        group = PageGroup.Help,
        parent = About,
    ),
    /**
     * hue and section call themselves on parent. That means deeper chains would also resolve, even
     * though every parent in this enum is a top-level page, so for subpages section is simply
     * their parent. For example, for Readings, section gives Subscriptions and hue gives Amber
     * from ownHue. Only a page with neither ownHue nor a parent falls back to Accent, and no entry
     * currently ends up there.
     */
    ;

    /** Страница без родителя находится на главной настроек. */
    val listed: Boolean get() = parent == null

    /** Своя окраска, иначе окраска родителя, иначе [Hue.Accent]. */
    val hue: Hue get() = ownHue ?: parent?.hue ?: Hue.Accent

    /** Верхняя страница цепочки «назад». */
    val section: Page get() = parent?.section ?: this
}
