/*
 * Holds fixed pieces of the chat screen UI: dialog titles, bodies and buttons, menu item labels
 * and their icons, a snackbar style and the backdrop. Each piece is a composable lambda stored in
 * a val of one object. The object is initialized once, so every read of a val returns the same
 * lambda instance across recompositions. None of the lambdas captures outside values, so a shared
 * instance never goes stale. Callers pick a val by the slot it fits: RowScope for button content,
 * BoxScope for box content, SnackbarData for a snackbar host, and plain () -> Unit for titles,
 * text and icons.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.GroupWork
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/** Shared, capture-free composable contents used by the chat screen (labels, icons, button rows). */
internal object `ComposableSingletons$ChatScreenKt` {
    /**
     * The BoxScope receiver lets this be passed where box content is expected; it forwards nothing
     * from the receiver to ChatBackdrop.
     */
    internal val `lambda$565030329`: @Composable BoxScope.() -> Unit = {
        ChatBackdrop()
    }

    /**
     * The RowScope receiver matches a button's content slot, and the label text is fixed at the
     * time the object is created.
     */
    internal val `lambda$_283787200`: @Composable RowScope.() -> Unit = {
        AppText("Ранние сообщения")
    }

    /**
     * Unlike the menu icons further down, which pass null, this icon sets a contentDescription, so
     * assistive services have text to announce for it.
     */
    internal val `lambda$_2043536851`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.KeyboardArrowDown,
            contentDescription = "Вниз",
        )
    }

    /**
     * Colors are read from MaterialTheme.colorScheme each time this composes, so the shared
     * instance still follows the current theme. Message and action text come from the SnackbarData
     * that the host passes in.
     */
    internal val `lambda$671236160`: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            data,
            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
            contentColor = MaterialTheme.colorScheme.onSurface,
            actionColor = MaterialTheme.colorScheme.primary,
        )
    }

    internal val `lambda$_912260921`: @Composable RowScope.() -> Unit = {
        AppText("Сохранить")
    }

    /**
     * Each dialog keeps its own cancel-label val, so changing the text for one dialog leaves the
     * others unchanged.
     */
    internal val `lambda$_16029751`: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    internal val `lambda$_1258089010`: @Composable () -> Unit = {
        AppText("Название чата")
    }

    /**
     * The confirm button, cancel button and body of the rollback dialog are separate vals so each
     * can fill its own dialog slot.
     */
    internal val `lambda$1140652363`: @Composable RowScope.() -> Unit = {
        AppText("Откатить")
    }

    internal val `lambda$_1441014647`: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    /**
     * The body text warns that only the agent's memory of the conversation is rolled back and
     * files on disk are not. Keep it consistent with what the rollback action actually does.
     */
    internal val `lambda$_131503677`: @Composable () -> Unit = {
        AppText(
            "Агент забудет эту часть разговора. Файлы на диске не откатываются — это отдельное действие.",
        )
    }

    /**
     * The confirm label of the dialog that moves a chat to this place, paired with the title and
     * cancel label below.
     */
    internal val `lambda$_755872517`: @Composable RowScope.() -> Unit = {
        AppText(
            "Закрыть там и продолжить здесь",
        )
    }

    internal val `lambda$1138461369`: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    internal val `lambda$2084645012`: @Composable () -> Unit = {
        AppText("Забрать чат сюда?")
    }

    /**
     * This uses the same GraphicEq glyph as the next val. The primary tint and the "end
     * conversation" description tell it apart from the default-tinted "talk by voice" version, so
     * the caller chooses between the two instead of recoloring one.
     */
    internal val `lambda$_530540259`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.GraphicEq,
            contentDescription = "Закончить разговор",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val `lambda$887534612`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.GraphicEq,
            contentDescription = "Поговорить голосом",
        )
    }

    /**
     * An icon-only overflow trigger, so it carries a description.
     */
    internal val `lambda$_1441286544`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.MoreVert,
            contentDescription = "Действия",
        )
    }

    /**
     * Menu entries keep the label and the leading icon in separate vals so that each can be handed
     * to its own slot of a menu item.
     */
    internal val `lambda$1923745401`: @Composable () -> Unit = {
        AppText("Убрать из сетки")
    }

    /**
     * A null contentDescription marks the icon as decorative, so screen readers announce only the
     * adjacent text.
     */
    internal val `lambda$1750565078`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Close,
            null,
        )
    }

    internal val `lambda$_2068377327`: @Composable () -> Unit = {
        AppText("Открыть в отдельном окне")
    }

    /**
     * The AutoMirrored variant flips horizontally under right-to-left layout direction, while the
     * plain Outlined icons do not.
     */
    internal val `lambda$_1785268690`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.OpenInNew,
            null,
        )
    }

    internal val `lambda$_1298285318`: @Composable () -> Unit = {
        AppText("Разговор голосом")
    }

    internal val `lambda$186175191`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.GraphicEq,
            null,
        )
    }

    internal val `lambda$1453606233`: @Composable () -> Unit = {
        AppText("Позвать помощника")
    }

    internal val `lambda$_1356900554`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.PictureInPicture,
            null,
        )
    }

    internal val `lambda$_230124148`: @Composable () -> Unit = {
        AppText(
            "Навигатор и поиск",
        )
    }

    internal val `lambda$1246874345`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.FormatListNumbered,
            null,
        )
    }

    internal val `lambda$_89469512`: @Composable () -> Unit = {
        AppText("Информация")
    }

    internal val `lambda$1394990997`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Info,
            null,
        )
    }

    /**
     * This object holds only the icon here and no fixed label beside it.
     */
    internal val `lambda$2087805138`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.PushPin,
            null,
        )
    }

    internal val `lambda$_1632545257`: @Composable () -> Unit = {
        AppText("Корзина")
    }

    internal val `lambda$_148084748`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.DeleteOutline,
            null,
        )
    }

    internal val `lambda$1119346294`: @Composable () -> Unit = {
        AppText("Уведомления…")
    }

    internal val `lambda$_924982753`: @Composable () -> Unit = {
        AppText("Переименовать")
    }

    internal val `lambda$_287575876`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.DriveFileRenameOutline,
            null,
        )
    }

    internal val `lambda$_1163272854`: @Composable () -> Unit = {
        AppText("Продолжить сейчас")
    }

    /**
     * The play and pause glyphs are separate instances, so a caller switches between them by
     * choosing a val rather than building a new lambda.
     */
    internal val `lambda$_1417038777`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.PlayArrow,
            null,
        )
    }

    internal val `lambda$_729102402`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Pause,
            null,
        )
    }

    internal val `lambda$_423729451`: @Composable () -> Unit = {
        AppText("Ещё")
    }

    internal val `lambda$1060731058`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.MoreHoriz,
            null,
        )
    }

    /**
     * Auto-mirrored, so the arrow points left in right-to-left layouts.
     */
    internal val `lambda$_1307760303`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            null,
        )
    }

    internal val `lambda$1099948689`: @Composable () -> Unit = {
        AppText("Поручить другому агенту")
    }

    internal val `lambda$1383057326`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.GroupWork,
            null,
        )
    }

    /**
     * An ellipsis in a label string, as here, is part of the visible text and is not added by
     * AppText.
     */
    internal val `lambda$1597078486`: @Composable () -> Unit = {
        AppText("Голос ответов…")
    }

    internal val `lambda$_1759551309`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.RecordVoiceOver,
            null,
        )
    }

    internal val `lambda$757405823`: @Composable () -> Unit = {
        AppText("Цель чата")
    }

    internal val `lambda$556612124`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Flag,
            null,
        )
    }

    internal val `lambda$_1048578530`: @Composable () -> Unit = {
        AppText("Откатить последний ход")
    }

    internal val `lambda$_1249372229`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Undo,
            null,
        )
    }

    internal val `lambda$_242959238`: @Composable () -> Unit = {
        AppText("Экспорт в Markdown")
    }

    internal val `lambda$1241501271`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.IosShare,
            null,
        )
    }

    /**
     * This icon has no matching label val in this object.
     */
    internal val `lambda$_564483082`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Archive,
            null,
        )
    }

    /**
     * A plain text button label, unlike the four icon-plus-text rows below.
     */
    internal val `lambda$_333178468`: @Composable RowScope.() -> Unit = {
        AppText("Закрыть")
    }

    /**
     * The icon is sized 16dp and followed by a 4dp Spacer, so the label begins 20dp after the
     * start of the button content. The three rows below repeat the same 16 + 4 layout and must
     * change together to stay aligned.
     */
    internal val `lambda$_1424679237`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.ContentCopy,
            null,
            Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        AppText("Копировать ID")
    }

    /**
     * This row has the same layout as the copy row, with a Refresh glyph, so the buttons line up
     * when they are shown together.
     */
    internal val `lambda$_348451086`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Refresh,
            null,
            Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        AppText("Обновить")
    }

    /**
     * This row also uses the 16dp icon and 4dp gap, with the RestartAlt glyph.
     */
    internal val `lambda$729321549`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.RestartAlt,
            null,
            Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        AppText("Перезапустить")
    }

    /**
     * The last of the four rows, with a PowerSettingsNew glyph; its RowScope receiver places the
     * icon, spacer and text side by side.
     */
    internal val `lambda$_661076796`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.PowerSettingsNew,
            null,
            Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        AppText("Остановить")
    }
}
