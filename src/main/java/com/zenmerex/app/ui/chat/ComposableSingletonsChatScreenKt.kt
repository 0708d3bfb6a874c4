/*
 * Holds fixed pieces of chat-screen UI as composable lambda values: Russian text labels, Material
 * outlined icons, a themed snackbar, a backdrop and four icon-plus-label rows. None of the lambdas
 * reads anything from outside its own body except the theme and the arguments it is given, so each
 * is built once when the object is first used, and every read returns that same reference. The
 * receiver type sets where a value fits: RowScope lambdas fill row-based content slots, the
 * BoxScope one fills a box, and plain lambdas fill title, text or icon slots. No state is shared
 * between members, and each one may only be invoked from inside a composition.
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
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/** Stateless composable lambdas shared by the chat screen. */
internal object ComposableSingletonsChatScreenKt {

    /**
     * Calls ChatBackdrop with no arguments. The body never uses the BoxScope receiver; that
     * receiver exists only so the lambda type matches a box content slot.
     */
    internal val chatKeyboardAreaBackdrop: @Composable (BoxScope.() -> Unit) = {
        ChatBackdrop()
    }

    /**
     * Label meaning "Earlier messages". As a RowScope lambda, it is placed inside the row that its
     * slot supplies.
     */
    internal val rowLabelEarlierMessages: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Ранние сообщения")
    }

    /**
     * Unlike the null-description icons further down, this one carries the description "Down", so
     * accessibility services announce it even when no text sits next to it.
     */
    internal val keyboardArrowDownIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.KeyboardArrowDown,
            contentDescription = "Вниз",
        )
    }

    /**
     * The host passes its SnackbarData as `it`, so the message and action come from the host's
     * queue. The three colour overrides are read from MaterialTheme during composition, so the
     * snackbar follows whichever colour scheme is active when it appears.
     */
    internal val snackbarWithData: @Composable ((SnackbarData) -> Unit) = {
        Snackbar(
            snackbarData = it,
            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
            contentColor = MaterialTheme.colorScheme.onSurface,
            actionColor = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * "Save" label.
     */
    internal val rowLabelSave: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Сохранить")
    }

    /**
     * "Cancel" label. The same text appears in two other members below, and each is a separate
     * instance.
     */
    internal val rowLabelCancel: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Отмена")
    }

    internal val chatTitleLabel: @Composable (() -> Unit) = {
        AppText(text = "Название чата")
    }

    /**
     * "Roll back" label.
     */
    internal val rowLabelRollback: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Откатить")
    }

    /**
     * Shows the same "Cancel" text as rowLabelCancel, so using either one in any slot looks
     * identical on screen.
     */
    internal val rowLabelCancelSecond: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Отмена")
    }

    /**
     * Explains that the agent forgets this part of the conversation, while files on disk are not
     * rolled back and that is a separate action. The first literal ends with a space before the
     * join, and without it the last word of the first literal would run into the first word of the
     * second.
     */
    internal val agentForgetTextBlock: @Composable (() -> Unit) = {
        AppText(
            text = "Агент забудет эту часть разговора. Файлы на диске " +
                "не откатываются — это отдельное действие.",
        )
    }

    /**
     * "Close there and continue here" label.
     */
    internal val rowLabelCloseAndContinue: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Закрыть там и продолжить здесь")
    }

    /**
     * A third copy of the "Cancel" label, with the same output as the other two.
     */
    internal val rowLabelCancelThird: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Отмена")
    }

    /**
     * Asks "Take the chat here?"
     */
    internal val askCopyChatLabel: @Composable (() -> Unit) = {
        AppText(text = "Забрать чат сюда?")
    }

    /**
     * Uses the same GraphicEq image as graphicEqSpeakIcon, but with primary tint and the
     * description "End conversation". Only the tint and the spoken text differ between the two.
     */
    internal val graphicEqEndIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.GraphicEq,
            contentDescription = "Закончить разговор",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Default tint with the description "Talk by voice".
     */
    internal val graphicEqSpeakIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.GraphicEq,
            contentDescription = "Поговорить голосом",
        )
    }

    /**
     * The overflow icon carries the description "Actions", so it is announced even though no text
     * label sits beside it.
     */
    internal val moreVertActionsIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.MoreVert,
            contentDescription = "Действия",
        )
    }

    /**
     * "Remove from grid" menu text.
     */
    internal val textRemoveFromGrid: @Composable (() -> Unit) = {
        AppText(text = "Убрать из сетки")
    }

    /**
     * Null description marks the close glyph as decorative, so any spoken meaning has to come from
     * the composable around it.
     */
    internal val closeIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
    }

    /**
     * "Open in a separate window".
     */
    internal val textOpenInSeparateWindow: @Composable (() -> Unit) = {
        AppText(text = "Открыть в отдельном окне")
    }

    /**
     * Auto-mirrored icon that flips in right-to-left layouts.
     */
    internal val openInNewIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
            contentDescription = null,
        )
    }

    /**
     * "Voice conversation".
     */
    internal val textVoiceConversation: @Composable (() -> Unit) = {
        AppText(text = "Разговор голосом")
    }

    /**
     * A third GraphicEq variant with no description and default tint, suited to sitting next to a
     * text label.
     */
    internal val graphicEqIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.GraphicEq, contentDescription = null)
    }

    /**
     * "Call an assistant".
     */
    internal val textCallAssistant: @Composable (() -> Unit) = {
        AppText(text = "Позвать помощника")
    }

    internal val pictureInPictureIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.PictureInPicture,
            contentDescription = null,
        )
    }

    internal val textSearch: @Composable (() -> Unit) = {
        AppText(text = "Поиск")
    }

    internal val searchIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
    }

    internal val textNavigator: @Composable (() -> Unit) = {
        AppText(text = "Навигатор")
    }

    internal val formatListNumberedIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.FormatListNumbered,
            contentDescription = null,
        )
    }

    internal val textInfo: @Composable (() -> Unit) = {
        AppText(text = "Информация")
    }

    internal val infoIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
    }

    internal val pushPinIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.PushPin, contentDescription = null)
    }

    internal val textBasket: @Composable (() -> Unit) = {
        AppText(text = "Корзина")
    }

    internal val deleteOutlineIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null,
        )
    }

    /**
     * The trailing ellipsis is a single character, not three dots, and matches textVoiceReplies.
     */
    internal val textNotifications: @Composable (() -> Unit) = {
        AppText(text = "Уведомления…")
    }

    internal val textRename: @Composable (() -> Unit) = {
        AppText(text = "Переименовать")
    }

    internal val driveFileRenameOutlineIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.DriveFileRenameOutline,
            contentDescription = null,
        )
    }

    /**
     * "Continue now".
     */
    internal val textContinueNow: @Composable (() -> Unit) = {
        AppText(text = "Продолжить сейчас")
    }

    /**
     * Play and pause are separate values, so callers pick one of them by condition rather than
     * changing the contents of a single lambda.
     */
    internal val playArrowIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.PlayArrow, contentDescription = null)
    }

    internal val pauseIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Pause, contentDescription = null)
    }

    /**
     * "More".
     */
    internal val textMore: @Composable (() -> Unit) = {
        AppText(text = "Ещё")
    }

    internal val moreHorizIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription = null)
    }

    /**
     * Auto-mirrored, so the arrow points toward the end side in both layout directions.
     */
    internal val keyboardArrowRightIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
        )
    }

    /**
     * "Assign to another agent".
     */
    internal val textAssignToOtherAgent: @Composable (() -> Unit) = {
        AppText(text = "Поручить другому агенту")
    }

    internal val groupWorkIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.GroupWork, contentDescription = null)
    }

    /**
     * "Reply voice…".
     */
    internal val textVoiceReplies: @Composable (() -> Unit) = {
        AppText(text = "Голос ответов…")
    }

    internal val recordVoiceOverIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.RecordVoiceOver,
            contentDescription = null,
        )
    }

    /**
     * "Chat goal".
     */
    internal val textChatGoal: @Composable (() -> Unit) = {
        AppText(text = "Цель чата")
    }

    internal val flagIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Flag, contentDescription = null)
    }

    /**
     * "Roll back the last turn", the menu entry matching agentForgetTextBlock and
     * rowLabelRollback.
     */
    internal val textRollbackLastStep: @Composable (() -> Unit) = {
        AppText(text = "Откатить последний ход")
    }

    internal val undoIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Undo, contentDescription = null)
    }

    /**
     * "Export to Markdown".
     */
    internal val textExportMarkdown: @Composable (() -> Unit) = {
        AppText(text = "Экспорт в Markdown")
    }

    internal val iosShareIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.IosShare, contentDescription = null)
    }

    internal val archiveIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Archive, contentDescription = null)
    }

    /**
     * "Close" label for a row slot.
     */
    internal val rowLabelCloseSecond: @Composable (RowScope.() -> Unit) = {
        AppText(text = "Закрыть")
    }

    /**
     * Lays out a 16 dp icon, a 4 dp gap and the label, so the text starts 20 dp after the row's
     * content start. The fixed size shrinks the icon from Icon's default 24 dp so that it sits in
     * line with the label text.
     */
    internal val rowCopyId: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        AppText(text = "Копировать ID")
    }

    /**
     * Same 16 dp plus 4 dp layout, with the refresh glyph and the label "Refresh".
     */
    internal val rowRefresh: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        AppText(text = "Обновить")
    }

    /**
     * Same layout, with the restart glyph and the label "Restart".
     */
    internal val rowRestart: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.RestartAlt,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        AppText(text = "Перезапустить")
    }

    /**
     * Same layout, pairing the power glyph with the label "Stop".
     */
    internal val rowPowerStop: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.PowerSettingsNew,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        AppText(text = "Остановить")
    }
}
