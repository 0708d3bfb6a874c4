/*
 * Holds fixed composable lambdas as vals of one object, so each lambda is built once when the
 * object is first touched and the same instance is handed out on every later read. The lambdas
 * capture no parameters or state, so they produce the same UI each time they run. Their receivers
 * show where they can be placed: one BoxScope lambda, several RowScope lambdas that fit the
 * content slot of Material 3 buttons, plain no-receiver text or icon slots, and one renderer that
 * takes SnackbarData. Each val is independent, so changing one never affects another.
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

/**
 * Shared, state-free composable lambdas used by the chat screen.
 */
internal object `ComposableSingletons$ChatScreenKt` {
    /**
     * Only calls ChatBackdrop and adds no modifier or arguments, so its size and placement come
     * from ChatBackdrop and the enclosing Box. The BoxScope receiver means callers can invoke it
     * only inside a Box content block.
     */
    internal val `lambda$565030329`: @Composable BoxScope.() -> Unit = {
        ChatBackdrop()
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, where content is laid
     * out in a Row. A plain () -> Unit lambda could not be passed there without wrapping.
     */
    internal val `lambda$_283787200`: @Composable RowScope.() -> Unit = {
        AppText("\u0420\u0430\u043d\u043d\u0438\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f")
    }

    /**
     * Gives a non-null content description, so accessibility services announce this icon. The many
     * icons further down pass null and rely on a nearby text label instead.
     */
    internal val `lambda$_2043536851`: @Composable () -> Unit = {
        Icon(Icons.Outlined.KeyboardArrowDown, "\u0412\u043d\u0438\u0437")
    }

    /**
     * Uses the SnackbarData overload of Snackbar, which takes the message and optional action from
     * data, so only the colours are set here. All three colours are read from MaterialTheme at
     * composition time, so the snackbar follows whatever theme wraps the caller, including dark
     * schemes. Its (SnackbarData) -> Unit shape is what SnackbarHost expects for its snackbar
     * parameter.
     */
    internal val `lambda$671236160`: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            data,
            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
            contentColor = MaterialTheme.colorScheme.onSurface,
            actionColor = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Button label with a RowScope receiver, like the one above. It contains only text, so the
     * button's own padding and content colour decide how it looks.
     */
    internal val `lambda$_912260921`: @Composable RowScope.() -> Unit = {
        AppText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
    }

    /**
     * The string matches the ones in two later vals, but each val is a separate instance. Editing
     * one label leaves the others unchanged.
     */
    internal val `lambda$_16029751`: @Composable RowScope.() -> Unit = {
        AppText("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    /**
     * Has no receiver, so it fits any plain composable slot, such as a title or a label parameter,
     * but cannot be used where a RowScope content lambda is required.
     */
    internal val `lambda$_1258089010`: @Composable () -> Unit = {
        AppText("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0447\u0430\u0442\u0430")
    }

    /**
     * Paired in the code with the next val. Both are RowScope labels, so together they can serve
     * as the confirm and dismiss buttons of one dialog.
     */
    internal val `lambda$1140652363`: @Composable RowScope.() -> Unit = {
        AppText("\u041e\u0442\u043a\u0430\u0442\u0438\u0442\u044c")
    }

    internal val `lambda$_1441014647`: @Composable RowScope.() -> Unit = {
        AppText("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    /**
     * Longer body text in a no-receiver slot. Line breaking depends on AppText and the width the
     * caller gives it, not on anything set here.
     */
    internal val `lambda$_131503677`: @Composable () -> Unit = {
        AppText("\u0410\u0433\u0435\u043d\u0442 \u0437\u0430\u0431\u0443\u0434\u0435\u0442 \u044d\u0442\u0443 \u0447\u0430\u0441\u0442\u044c \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440\u0430. \u0424\u0430\u0439\u043b\u044b \u043d\u0430 \u0434\u0438\u0441\u043a\u0435 \u043d\u0435 \u043e\u0442\u043a\u0430\u0442\u044b\u0432\u0430\u044e\u0442\u0441\u044f \u2014 \u044d\u0442\u043e \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u043e\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435.")
    }

    /**
     * A RowScope label like the others. Its length means it may wrap or be clipped inside a narrow
     * button, depending on the caller's layout.
     */
    internal val `lambda$_755872517`: @Composable RowScope.() -> Unit = {
        AppText("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0442\u0430\u043c \u0438 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0437\u0434\u0435\u0441\u044c")
    }

    internal val `lambda$1138461369`: @Composable RowScope.() -> Unit = {
        AppText("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    /**
     * A plain slot holding a single text line, usable as a heading next to the two button labels
     * just above it.
     */
    internal val `lambda$2084645012`: @Composable () -> Unit = {
        AppText("\u0417\u0430\u0431\u0440\u0430\u0442\u044c \u0447\u0430\u0442 \u0441\u044e\u0434\u0430?")
    }

    /**
     * Same icon as the next val but tinted with the theme's primary colour and given a different
     * description. Choosing one over the other changes both the colour and what accessibility
     * services announce.
     */
    internal val `lambda$_51838063`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.GraphicEq,
            "\u0417\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u044c \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * No tint is passed, so Icon falls back to its default content colour from the surrounding
     * composition.
     */
    internal val `lambda$_994110008`: @Composable () -> Unit = {
        Icon(Icons.Outlined.GraphicEq, "\u041f\u043e\u0433\u043e\u0432\u043e\u0440\u0438\u0442\u044c \u0433\u043e\u043b\u043e\u0441\u043e\u043c")
    }

    /**
     * Icon with an accessibility description, for use where the icon appears alone without a text
     * label.
     */
    internal val `lambda$2084951332`: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreVert, "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f")
    }

    /**
     * From here on, text vals are mostly followed by a matching icon val with a null description.
     * A caller that uses the icon alone, without its text neighbour, leaves that control with no
     * accessible label.
     */
    internal val `lambda$_365007379`: @Composable () -> Unit = {
        AppText("\u0423\u0431\u0440\u0430\u0442\u044c \u0438\u0437 \u0441\u0435\u0442\u043a\u0438")
    }

    /**
     * Passes null as the description, so accessibility services treat the icon as decorative.
     */
    internal val `lambda$2146457610`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, null)
    }

    internal val `lambda$_422503803`: @Composable () -> Unit = {
        AppText("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432 \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u043e\u043c \u043e\u043a\u043d\u0435")
    }

    /**
     * The AutoMirrored variant flips horizontally in right-to-left layouts, unlike the plain
     * Outlined icons.
     */
    internal val `lambda$515833698`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.OpenInNew, null)
    }

    internal val `lambda$_1262176466`: @Composable () -> Unit = {
        AppText("\u0420\u0430\u0437\u0433\u043e\u0432\u043e\u0440 \u0433\u043e\u043b\u043e\u0441\u043e\u043c")
    }

    internal val `lambda$_1462970165`: @Composable () -> Unit = {
        Icon(Icons.Outlined.GraphicEq, null)
    }

    internal val `lambda$1226806477`: @Composable () -> Unit = {
        AppText("\u041f\u043e\u0437\u0432\u0430\u0442\u044c \u043f\u043e\u043c\u043e\u0449\u043d\u0438\u043a\u0430")
    }

    internal val `lambda$1026012778`: @Composable () -> Unit = {
        Icon(Icons.Outlined.PictureInPicture, null)
    }

    internal val `lambda$_919633600`: @Composable () -> Unit = {
        AppText("\u041f\u043e\u0438\u0441\u043a")
    }

    internal val `lambda$_636524963`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    internal val `lambda$2032425769`: @Composable () -> Unit = {
        AppText("\u041d\u0430\u0432\u0438\u0433\u0430\u0442\u043e\u0440")
    }

    internal val `lambda$_778081018`: @Composable () -> Unit = {
        Icon(Icons.Outlined.FormatListNumbered, null)
    }

    internal val `lambda$_579177876`: @Composable () -> Unit = {
        AppText("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f")
    }

    internal val `lambda$_779971575`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Info, null)
    }

    /**
     * Has no text val right before it, so any label for this icon must come from the caller.
     */
    internal val `lambda$1710901925`: @Composable () -> Unit = {
        Icon(Icons.Outlined.PushPin, null)
    }

    internal val `lambda$1909805067`: @Composable () -> Unit = {
        AppText("\u041a\u043e\u0440\u0437\u0438\u043d\u0430")
    }

    internal val `lambda$1709011368`: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, null)
    }

    /**
     * The string ends in a single ellipsis code point, not three dots. Keep that form when editing
     * so it matches the other label that ends the same way.
     */
    internal val `lambda$103820714`: @Composable () -> Unit = {
        AppText("\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f\u2026")
    }

    internal val `lambda$_1914146285`: @Composable () -> Unit = {
        AppText("\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c")
    }

    internal val `lambda$_1603362704`: @Composable () -> Unit = {
        Icon(Icons.Outlined.DriveFileRenameOutline, null)
    }

    internal val `lambda$_667481186`: @Composable () -> Unit = {
        AppText("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0441\u0435\u0439\u0447\u0430\u0441")
    }

    /**
     * PlayArrow here and Pause in the next val are separate instances. A caller switches between
     * them by passing one or the other, and nothing here tracks which one is showing.
     */
    internal val `lambda$892449339`: @Composable () -> Unit = {
        Icon(Icons.Outlined.PlayArrow, null)
    }

    internal val `lambda$8789234`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Pause, null)
    }

    internal val `lambda$_1702163639`: @Composable () -> Unit = {
        AppText("\u0415\u0449\u0451")
    }

    internal val `lambda$_1902957338`: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreHoriz, null)
    }

    /**
     * Auto-mirrored arrow with no label, so in right-to-left layouts it points the other way.
     */
    internal val `lambda$_1969888571`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null)
    }

    internal val `lambda$_1645081595`: @Composable () -> Unit = {
        AppText("\u041f\u043e\u0440\u0443\u0447\u0438\u0442\u044c \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u0430\u0433\u0435\u043d\u0442\u0443")
    }

    internal val `lambda$_706744094`: @Composable () -> Unit = {
        Icon(Icons.Outlined.GroupWork, null)
    }

    internal val `lambda$_1228106998`: @Composable () -> Unit = {
        AppText("\u0413\u043e\u043b\u043e\u0441 \u043e\u0442\u0432\u0435\u0442\u043e\u0432\u2026")
    }

    internal val `lambda$_484718681`: @Composable () -> Unit = {
        Icon(Icons.Outlined.RecordVoiceOver, null)
    }

    internal val `lambda$_1729679245`: @Composable () -> Unit = {
        AppText("\u0426\u0435\u043b\u044c \u0447\u0430\u0442\u0430")
    }

    internal val `lambda$_298077744`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Flag, null)
    }

    internal val `lambda$_316877998`: @Composable () -> Unit = {
        AppText("\u041e\u0442\u043a\u0430\u0442\u0438\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u0445\u043e\u0434")
    }

    internal val `lambda$1114723503`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Undo, null)
    }

    internal val `lambda$1284658862`: @Composable () -> Unit = {
        AppText("\u042d\u043a\u0441\u043f\u043e\u0440\u0442 \u0432 Markdown")
    }

    internal val `lambda$1083865163`: @Composable () -> Unit = {
        Icon(Icons.Outlined.IosShare, null)
    }

    /**
     * Decorative archive icon with no adjacent text val, so its label must come from elsewhere.
     */
    internal val `lambda$_1798300886`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Archive, null)
    }

    /**
     * A RowScope text-only label, unlike the icon-plus-text rows that follow.
     */
    internal val `lambda$_333178468`: @Composable RowScope.() -> Unit = {
        AppText("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
    }

    /**
     * Lays out a 16.dp icon, a 4.dp gap and the label across the button's Row, so the text starts
     * 20.dp after the icon's leading edge. The three vals below repeat these sizes, so change all
     * four together to keep the buttons aligned.
     */
    internal val `lambda$_1424679237`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        AppText("\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c ID")
    }

    /**
     * Same 16.dp icon, 4.dp gap and text layout as the val above. Only the icon and the label
     * differ.
     */
    internal val `lambda$_348451086`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        AppText("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
    }

    /**
     * Repeats the icon-gap-text layout with a restart icon. The null description leaves the text
     * as the only accessible label.
     */
    internal val `lambda$729321549`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.RestartAlt, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        AppText("\u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c")
    }

    /**
     * Last of the four icon-and-text rows. It uses the same 16.dp and 4.dp sizes so its height and
     * spacing match the three before it.
     */
    internal val `lambda$_661076796`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PowerSettingsNew, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        AppText("\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c")
    }
}
