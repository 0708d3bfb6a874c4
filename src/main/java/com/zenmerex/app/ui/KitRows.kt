/*
 * Builds the app's list rows on one private layout, KitRow, which every public row calls with a
 * title, an optional subtitle, a leading icon or custom content, and a trailing slot. The public
 * rows differ mostly in what they put in that trailing slot and in what a tap does. Many take
 * several alternative names for the same parameter, and each resolves them with an elvis chain
 * where the first non-null argument wins. Group and GroupRow put rows on a card, either whole or
 * one row at a time in a lazy list, and RowDivider draws the line between rows. Some rows keep
 * their own state with remember: a pending confirmation, an open menu, a slider position, or an
 * edit draft with its save error.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenuItem as M3DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Every KitRow is at least this tall, even with a one-line title and no subtitle.
 */
private val ROW_MIN_HEIGHT = 52.dp
/**
 * Horizontal padding of a row. SliderRow, EditValueRow, GroupTitle and RowDivider use it too, so
 * their content starts at the same x as a KitRow's.
 */
private val ROW_SIDE = 16.dp
/**
 * Opacity of a disabled KitRow or SliderRow; the row is still drawn, only faded.
 */
private const val DISABLED_ALPHA = 0.45f

/** Общий вид строки: иконка-плитка, заголовок с подписью, хвост справа. */
@Composable
private fun KitRow(
    title: String,
    subtitle: String?,
    icon: ImageVector?,
    hue: Hue?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    titleColor: Color = Color.Unspecified,
    singleLine: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // Modifier order matters here. The click is attached before the padding, so the whole row
    // including its padding reacts to a tap, and without onClick no click handling is added at
    // all. Alpha is applied after the padding, so a disabled row's content fades.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = ROW_MIN_HEIGHT)
            .then(if (onClick != null) Modifier.tapClickable(enabled, onClick = onClick) else Modifier)
            .padding(horizontal = ROW_SIDE, vertical = 10.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val titleStyle = MaterialTheme.typography.bodyLarge
        val measurer = rememberTextMeasurer()
        // titleMin survives recompositions and is measured again only when the title or its style
        // changes. The tail's layout below subtracts it from the width the tail may take.
        val titleMin = remember(title, titleStyle) { widestWordWidth(title, titleStyle, measurer) }
        when {
            // Custom leading content wins over icon. An icon without a hue falls back to
            // Hue.Accent. With neither, there is no leading slot and the title starts at the side
            // padding.
            leading != null -> leading()
            icon != null -> IconTile(icon, hue ?: Hue.Accent, size = 30.dp)
        }
        // The weight makes the text column take whatever width the tail leaves; the unweighted
        // tail is measured first.
        Column(Modifier.weight(1f)) {
            // With singleLine, title and subtitle are cut to one line with an ellipsis; otherwise
            // both wrap without limit.
            AppText(
                title, color = titleColor, style = titleStyle,
                maxLines = if (singleLine) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis,
            )
            // An empty subtitle is treated like null, so no blank line adds height.
            if (!subtitle.isNullOrEmpty()) {
                AppText(
                    subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = if (singleLine) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The tail leaves the title room for its longest word, so a title never breaks inside a word.
        Row(
            Modifier.layout { m, c ->
                val room = if (c.hasBoundedWidth) (c.maxWidth - titleMin - 12.dp.roundToPx()).coerceAtLeast(0) else c.maxWidth
                // room is the row's available width minus titleMin minus the 12dp gap, never
                // negative. For example, with 300 px available, titleMin of 120 px and 12dp equal
                // to 36 px, the tail may use at most 144 px. Unbounded width is passed on
                // unchanged. minWidth is dropped so a small tail can shrink to its content.
                val p = m.measure(c.copy(minWidth = 0, maxWidth = room))
                // The tail reports its own measured size and places its content at its start, so
                // the outer Row's arrangement still puts it at the end.
                layout(p.width, p.height) { p.place(0, 0) }
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) { trailing() }
    }
}

/**
 * Value text in a row's tail, skipped when null or empty. The default weight without fill lets a
 * long value shrink to an ellipsis instead of pushing later tail items such as the chevron out of
 * the row. SliderRow passes a plain Modifier, which drops that weight.
 */
@Composable
private fun RowScope.TrailingText(text: String?, modifier: Modifier = Modifier.weight(1f, fill = false)) {
    if (!text.isNullOrEmpty()) {
        AppText(
            text, modifier.padding(start = 8.dp),
            MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Arrow at the end of a tail. NavRow and RowItem add it only when a tap handler exists, and
 * ActionRow adds it when chevron is set. It is the auto-mirrored icon, so it flips in
 * right-to-left layouts.
 */
@Composable
private fun Chevron() {
    Icon(
        Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
        Modifier.size(20.dp), tint = MaterialTheme.colorScheme.outline,
    )
}

/** Тонкая линия между строками группы; [inset] отступает на ширину иконки. */
@Composable
fun RowDivider(
    inset: Boolean = false,
    indent: Boolean = false,
    withStartIndent: Boolean = false,
    dimmed: Boolean = false,
) {
    // inset, indent and withStartIndent have the same effect: the line starts 16 + 42 = 58dp in.
    // The 42dp is KitRow's 30dp icon tile plus its 12dp gap, so the line aligns with the titles of
    // rows that have an icon. dimmed sets the line colour's alpha to 0.4.
    HorizontalDivider(
        Modifier.padding(start = if (inset || indent || withStartIndent) ROW_SIDE + 42.dp else ROW_SIDE),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = if (dimmed) 0.4f else 1f),
    )
}

/** Промежуток между двумя группами. */
@Composable
fun GroupSeparator() {
    Spacer(Modifier.height(20.dp))
}

/** Подпись над группой; [count] ставится рядом с названием. */
@Composable
fun GroupTitle(text: String, count: Int? = null, modifier: Modifier = Modifier) {
    // Same side padding as the rows, so the label aligns with row titles.
    Row(modifier.padding(horizontal = ROW_SIDE, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label is always upper-cased, whatever case the caller passes.
        AppText(
            text.uppercase(), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
        )
        // Only null hides the count; 0 is still shown. A count of 3 renders as "TITLE · 3".
        if (count != null) {
            AppText(
                " · $count", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Заголовок раздела с необязательной ссылкой-действием справа ([trailing], [onTrailing]). */
@Composable
fun GroupHeading(
    title: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    onTrailing: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppText(
            title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // With both trailing and onTrailing, the link is a button. With trailing alone, it is
        // muted text. onTrailing without trailing draws nothing.
        if (trailing != null) {
            if (onTrailing != null) TextButton(onTrailing) { AppText(trailing) }
            else AppText(trailing, color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
        }
    }
}

/**
 * Группа строк на карточке, с названием сверху и пояснением снизу.
 * [subtitle] (или [description], [hint], [sub]) стоит под названием; [footer] (или [note],
 * [foot], [notice], [body]) — под карточкой; [header] — второе имя названия. Ссылка справа от
 * названия — [action] с [onAction] (или [trailing] с [onTrailingTap]).
 */
@Composable
fun Group(
    title: String? = null,
    footer: String? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    header: String? = null,
    description: String? = null,
    hint: String? = null,
    sub: String? = null,
    note: String? = null,
    foot: String? = null,
    notice: String? = null,
    body: String? = null,
    trailing: String? = null,
    onTrailingTap: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Each chain takes the first non-null value, so header is ignored when title is passed.
    // Likewise, footer = null with note = "x" shows "x" under the card.
    val head = title ?: header
    val link = action ?: trailing
    val onLink = onAction ?: onTrailingTap
    val under = subtitle ?: description ?: hint ?: sub
    val below = footer ?: note ?: foot ?: notice ?: body
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // The heading row appears when there is a title or a link. With only a link, the empty
        // title still takes the weight and pushes the link to the right edge.
        if (head != null || link != null) {
            Row(Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                AppText(
                    head.orEmpty(), Modifier.weight(1f), MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                )
                // A link becomes a button only together with its handler; otherwise it is muted
                // text that does nothing.
                if (link != null && onLink != null) TextButton(onLink) { AppText(link) }
                else if (link != null) AppText(link, color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
            }
        }
        // Here empty strings count as absent, whereas head and link are checked only for null.
        if (!under.isNullOrEmpty()) Hint(under, Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp))
        // The caller's rows stack in a plain Column inside the card, so any lines between them,
        // such as RowDivider, come from the caller.
        CardSurface(Modifier.fillMaxWidth()) { Column(content = content) }
        if (!below.isNullOrEmpty()) Hint(below, Modifier.padding(start = 4.dp, end = 4.dp, top = 8.dp))
    }
}

/**
 * Строка [index] из [count] одной группы, отрисованной по строке (в ленивом списке): у первой
 * скруглён верх, у последней — низ, между строками линия. [card] — второе имя для [content].
 */
@Composable
fun GroupRow(
    index: Int,
    count: Int,
    modifier: Modifier = Modifier,
    inset: Dp = 16.dp,
    verticalPadding: Dp = 0.dp,
    padding: Dp? = null,
    card: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // Each row of a group rendered piece by piece draws its own slice of the card. With count 3,
    // index 0 gets rounded top corners, index 2 gets rounded bottom corners and index 1 gets none.
    // With count 1, the single row is rounded on all four corners.
    val r = 16.dp
    val shape = RoundedCornerShape(
        topStart = if (index == 0) r else 0.dp, topEnd = if (index == 0) r else 0.dp,
        bottomStart = if (index == count - 1) r else 0.dp, bottomEnd = if (index == count - 1) r else 0.dp,
    )
    // The horizontal inset comes before the clip, so it lies outside the card. Clipping before the
    // background keeps the card colour inside the rounded corners. padding, when given, overrides
    // verticalPadding.
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = inset)
            .clip(shape)
            .background(cardColor())
            .padding(vertical = padding ?: verticalPadding),
    ) {
        (content ?: card)?.invoke()
        // Every row except the last draws the divider under its content, so lines appear only
        // between rows and stay inside the card's clip.
        if (index < count - 1) RowDivider()
    }
}

/**
 * Строка-переход на другую страницу: заголовок, подпись, значение справа и стрелка.
 * Вторые имена: [sub], [hint], [detail] — [subtitle]; [tint], [iconHue], [tone], [accent],
 * [iconColor], [iconTint] — [hue]; [trailing], [meta], [count], [status], [state], [action] —
 * [value]; [onTap] — [onClick]. [temporary] рисует строку-заглушку приглушённо.
 */
@Composable
fun NavRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    value: String? = null,
    hue: Hue? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    temporary: Boolean = false,
    sub: String? = null,
    hint: String? = null,
    detail: String? = null,
    tint: Hue? = null,
    iconHue: Hue? = null,
    tone: Hue? = null,
    accent: Hue? = null,
    iconColor: Hue? = null,
    iconTint: Hue? = null,
    trailing: String? = null,
    meta: String? = null,
    count: String? = null,
    status: String? = null,
    state: String? = null,
    action: String? = null,
    onTap: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // go is the resolved tap handler. It also decides whether the chevron is shown, so a NavRow
    // without a handler is neither tappable nor marked with an arrow.
    val go = onClick ?: onTap
    // temporary only changes the title colour to onSurfaceVariant; the row stays enabled and
    // tappable.
    KitRow(
        title, subtitle ?: sub ?: hint ?: detail, icon, hue ?: tint ?: iconHue ?: tone ?: accent ?: iconColor ?: iconTint,
        modifier, enabled, go,
        titleColor = if (temporary) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified,
    ) {
        // Shows the first non-null of the seven value names; an empty string shows nothing.
        TrailingText(value ?: trailing ?: meta ?: count ?: status ?: state ?: action)
        if (go != null) Chevron()
    }
}

/** [NavRow], у которой справа своё содержимое [trailing] после надписи [action]. */
@Composable
fun NavRow(
    title: String,
    action: String? = null,
    icon: ImageVector? = null,
    hue: Hue? = null,
    trailing: @Composable () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // Tail order is the action text, then the caller's content, then the chevron when there is a
    // handler. This overload has no subtitle.
    KitRow(title, null, icon, hue, onClick = onClick) {
        TrailingText(action)
        trailing()
        if (onClick != null) Chevron()
    }
}

/**
 * Строка-действие: нажатие сразу что-то делает. [destructive] (или [danger]) красит её цветом
 * ошибки; [chevron] добавляет стрелку; [confirmAbove] просит второе нажатие.
 * Вторые имена: [label], [text] — [title]; [subtitle], [note], [hint], [detail], [state] —
 * подпись; [action], [onCommit], [onTap] — [onClick]; [actionEnabled] — [enabled].
 */
@Composable
fun ActionRow(
    title: String? = null,
    icon: ImageVector? = null,
    destructive: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    subtitle: String? = null,
    trailing: String? = null,
    chevron: Boolean = false,
    confirmAbove: Boolean = false,
    danger: Boolean = false,
    label: String? = null,
    text: String? = null,
    note: String? = null,
    hint: String? = null,
    detail: String? = null,
    state: String? = null,
    actionEnabled: Boolean = true,
    action: (() -> Unit)? = null,
    onCommit: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
) {
    // Without any handler, act is a no-op, but KitRow still gets a click, so the row stays
    // tappable.
    val act = onClick ?: action ?: onCommit ?: onTap ?: {}
    val red = destructive || danger
    // asking is the pending-confirmation flag. It stays with this row across recompositions and is
    // cleared only by the confirming tap.
    var asking by remember { mutableStateOf(false) }
    // One colour tints both the title and the leading icon: error when destructive or danger is
    // set, primary otherwise.
    val ink = if (red) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    // The row reacts only when enabled and actionEnabled are both true. The icon goes in as
    // leading content, so it is drawn as a bare 24dp glyph in ink rather than as a tile.
    KitRow(
        title = if (asking) "Нажмите ещё раз: ${title ?: label ?: text ?: ""}" else title ?: label ?: text ?: "",
        subtitle = subtitle ?: note ?: hint ?: detail ?: state,
        icon = null,
        hue = null,
        modifier = modifier,
        enabled = enabled && actionEnabled,
        onClick = {
            if (confirmAbove && !asking) asking = true
            else {
                // With confirmAbove, the first tap only sets asking, which swaps the title for the
                // prompt, and the second tap clears it before running act. Without confirmAbove,
                // every tap runs act at once.
                asking = false
                act()
            }
        },
        titleColor = ink,
        leading = icon?.let { { Icon(it, null, Modifier.size(24.dp), tint = ink) } },
    ) {
        TrailingText(trailing)
        if (chevron) Chevron()
    }
}

/**
 * Строка с переключателем. Позиции: название, подпись, состояние, иконка, доступность, цвет.
 * Вторые имена: [label], [text] — [title]; [sub], [detail], [hint] — [subtitle]; [on] —
 * [checked]; [onChange], [onCheck], [onChanged], [onClick], [onToggle] — [onCheckedChange];
 * [accent], [tint], [tone], [iconColor] — [hue]; [leading] — [icon].
 */
@Composable
fun SwitchRow(
    title: String? = null,
    subtitle: String? = null,
    checked: Boolean = false,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    hue: Hue? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
    label: String? = null,
    text: String? = null,
    sub: String? = null,
    detail: String? = null,
    hint: String? = null,
    on: Boolean? = null,
    accent: Hue? = null,
    tint: Hue? = null,
    tone: Hue? = null,
    iconColor: Hue? = null,
    leading: ImageVector? = null,
    onChange: ((Boolean) -> Unit)? = null,
    onCheck: ((Boolean) -> Unit)? = null,
    onChanged: ((Boolean) -> Unit)? = null,
    onClick: ((Boolean) -> Unit)? = null,
    onToggle: ((Boolean) -> Unit)? = null,
) {
    // on, when given, overrides checked.
    val isOn = on ?: checked
    val change = onCheckedChange ?: onChange ?: onCheck ?: onChanged ?: onClick ?: onToggle
    // A tap anywhere on the row calls the handler with the opposite of isOn, just like the switch.
    // Without any handler, the row gets no click.
    KitRow(
        title ?: label ?: text ?: "", subtitle ?: sub ?: detail ?: hint, icon ?: leading,
        hue ?: accent ?: tint ?: tone ?: iconColor, modifier, enabled,
        onClick = change?.let { { it(!isOn) } },
    ) {
        Switch(isOn, change, enabled = enabled)
    }
}

/**
 * Строка списка без особого поведения: название, подпись, иконка, хвост. Вторые имена: [sub] —
 * [subtitle]; [leading], [leadingIcon] — [icon]; [avatar] — [leadingContent]; [tint], [accent], [iconTint] — [hue];
 * [trail], [extra] — [trailing]; [value] — текст справа. [hollow] приглушает строку,
 * [showStatus] ставит точку цвета [statusColor].
 */
@Composable
fun ItemRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    hue: Hue? = null,
    value: String? = null,
    singleLine: Boolean = false,
    hollow: Boolean = false,
    showStatus: Boolean = false,
    statusColor: Color = Color.Unspecified,
    sub: String? = null,
    leading: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    avatar: (@Composable () -> Unit)? = null,
    tint: Hue? = null,
    accent: Hue? = null,
    iconTint: Hue? = null,
    trailing: (@Composable () -> Unit)? = null,
    trail: (@Composable () -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // hollow fades the row to 0.6 through the caller's modifier. ItemRow never passes enabled, so
    // this is its only fading. leadingContent or avatar replaces the icon.
    KitRow(
        title, subtitle ?: sub, icon ?: leading ?: leadingIcon, hue ?: tint ?: accent ?: iconTint,
        modifier.alpha(if (hollow) 0.6f else 1f), onClick = onClick, singleLine = singleLine, leading = leadingContent ?: avatar,
    ) {
        TrailingText(value)
        // An unspecified statusColor gives the dot the outline colour. Tail order is value text,
        // then status dot, then custom trailing content.
        if (showStatus) StatusDot(statusColor.takeIf { it != Color.Unspecified } ?: MaterialTheme.colorScheme.outline)
        (trailing ?: trail ?: extra)?.invoke()
    }
}

/** [ItemRow] со своим содержимым слева. */
@Composable
fun ItemRow(
    title: String,
    subtitle: String? = null,
    leading: @Composable () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // The leading content replaces any icon, and the row has no tail.
    KitRow(title, subtitle, null, null, onClick = onClick, leading = leading)
}

/** Строка-пункт без иконки; [detail] стоит справа. */
@Composable
fun RowItem(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    detail: (@Composable () -> Unit)? = null,
) {
    KitRow(title, subtitle, null, null, onClick = onClick) {
        detail?.invoke()
        if (onClick != null) Chevron()
    }
}

/** Пара «название — значение» только для чтения. */
@Composable
fun InfoRow(
    label: String? = null,
    value: String? = null,
    title: String? = null,
    trailing: String? = null,
) {
    // With no onClick the row is not clickable. When both label and title are missing, the title
    // is empty.
    KitRow(label ?: title ?: "", null, null, null) { TrailingText(value ?: trailing) }
}

/**
 * Строка выбора одного из вариантов: галочка у выбранной. [showCheckWhenIdle] оставляет место под
 * галочку и у невыбранных; [dangerous] красит название ошибкой; [isAction] рисует строку как
 * действие (цвет акцента); [actions] — свои кнопки справа; [clickable] = false отключает нажатие.
 */
@Composable
fun ChoiceRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean = false,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hue: Hue? = null,
    showCheckWhenIdle: Boolean = false,
    dangerous: Boolean = false,
    isAction: Boolean = false,
    clickable: Boolean = true,
    actions: (@Composable RowScope.() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // clickable = false turns the handler into null, so no click is added even when onClick is
    // passed. dangerous wins over isAction when both are set.
    KitRow(
        title, subtitle, icon, hue, modifier, enabled, onClick?.takeIf { clickable },
        titleColor = when {
            dangerous -> scheme.error
            isAction -> scheme.primary
            else -> Color.Unspecified
        },
    ) {
        actions?.invoke(this)
        // With showCheckWhenIdle, an unselected row gets a blank box the size of the check, so the
        // tail keeps the same width as the selection moves between rows.
        if (selected) Icon(Icons.Outlined.Check, "Выбрано", Modifier.size(22.dp), tint = scheme.primary)
        else if (showCheckWhenIdle) Spacer(Modifier.size(22.dp))
    }
}

/**
 * Строка с выбором из списка [options]: текущее значение справа, по нажатию — меню.
 * Вторые имена: [label] — [title]; [value] — [selected]; [note], [hint] — [subtitle];
 * [leading] — [icon]; [accent], [tint], [tone], [iconColor] — [hue]; [onPick], [onSelected],
 * [onChange] — [onSelect].
 */
@Composable
fun <T> PickerRow(
    title: String? = null,
    options: List<Option<T>> = emptyList(),
    selected: T? = null,
    subtitle: String? = null,
    icon: ImageVector? = null,
    hue: Hue? = null,
    enabled: Boolean = true,
    label: String? = null,
    value: T? = null,
    note: String? = null,
    hint: String? = null,
    leading: ImageVector? = null,
    accent: Hue? = null,
    tint: Hue? = null,
    tone: Hue? = null,
    iconColor: Hue? = null,
    onPick: ((T) -> Unit)? = null,
    onSelected: ((T) -> Unit)? = null,
    onChange: ((T) -> Unit)? = null,
    onSelect: ((T) -> Unit)? = null,
) {
    // open is local to this row; the menu is shown only while it is true.
    var open by remember { mutableStateOf(false) }
    val current = selected ?: value
    // chosen is the option whose value equals the current one. If none matches, for example when
    // selected and value are both null, the tail shows no text.
    val chosen = options.firstOrNull { it.value == current }
    val pick = onSelect ?: onPick ?: onSelected ?: onChange
    Box {
        KitRow(
            title ?: label ?: "", subtitle ?: note ?: hint, icon ?: leading, hue ?: accent ?: tint ?: tone ?: iconColor,
            enabled = enabled, onClick = { open = true },
        ) {
            // The option's short form is preferred in the tail, falling back to its full title.
            TrailingText(chosen?.short ?: chosen?.title)
            Icon(Icons.Outlined.ExpandMore, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.outline)
        }
        DropdownMenu(open, { open = false }) {
            // Picking an item closes the menu first, then passes the value to the handler; without
            // a handler it only closes. The check mark goes on the item equal to current.
            options.forEach { o ->
                DropdownMenuItem(
                    text = {
                        Column {
                            AppText(o.title)
                            o.subtitle?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle()) }
                        }
                    },
                    onClick = {
                        open = false
                        pick?.invoke(o.value)
                    },
                    trailingIcon = if (o.value == current) ({ Icon(Icons.Outlined.Check, null) }) else null,
                )
            }
        }
    }
}

/**
 * Строка с ползунком. [label] (или [valueText]) пишет значение справа; [steps] — число засечек;
 * с [settle] изменение уходит в [onChange] (или [onValue]), только когда ползунок отпустили.
 */
@Composable
fun SliderRow(
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float> = 0f..1f,
    label: ((Float) -> String)? = null,
    subtitle: String? = null,
    steps: Int = 0,
    settle: Boolean = false,
    enabled: Boolean = true,
    onChange: ((Float) -> Unit)? = null,
    valueText: ((Float) -> String)? = null,
    onValue: ((Float) -> Unit)? = null,
) {
    val change = onChange ?: onValue
    // moving is the thumb position shown on screen. Because it is keyed on value, it resets
    // whenever the caller passes a different value.
    var moving by remember(value) { mutableFloatStateOf(value) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = ROW_SIDE, vertical = 8.dp).alpha(if (enabled) 1f else DISABLED_ALPHA),
    ) {
        // The value label reads moving, so it follows the thumb even while settle holds back the
        // handler.
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            (label ?: valueText)?.let { TrailingText(it(moving), Modifier) }
        }
        if (!subtitle.isNullOrEmpty()) Hint(subtitle)
        // Without settle, every drag step calls the handler. With settle, only moving updates
        // during the drag, and the handler gets the last position once on release: dragging from
        // 0.2 to 0.7 delivers just 0.7.
        Slider(
            value = moving,
            onValueChange = {
                moving = it
                if (!settle) change?.invoke(it)
            },
            enabled = enabled,
            valueRange = range,
            steps = steps,
            onValueChangeFinished = { if (settle) change?.invoke(moving) },
        )
    }
}

/**
 * Значение, которое меняется прямо в строке: нажатие открывает поле, «Сохранить» отдаёт текст в
 * [onSave] (или [saveAction]). [validate] (или [errorOf]) возвращает текст ошибки или null;
 * [valueText] показывает значение по-своему, [unit] дописывается после него, [numeric] просит
 * цифровую клавиатуру, [helper] поясняет поле.
 */
@Composable
fun EditValueRow(
    label: String,
    value: String,
    onSave: (suspend (String) -> Unit)? = null,
    icon: ImageVector? = null,
    validate: ((String) -> String?)? = null,
    saveAction: (suspend (String) -> Unit)? = null,
    valueText: ((String) -> String)? = null,
    inputPlaceholder: String? = null,
    errorOf: ((String) -> String?)? = null,
    unit: String? = null,
    numeric: Boolean = false,
    helper: String? = null,
) {
    // editing switches between the read-only row and the input form. draft resets to value
    // whenever value changes, and failure holds the last save error.
    var editing by remember { mutableStateOf(false) }
    var draft by remember(value) { mutableStateOf(value) }
    var failure by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // shown is what the closed row displays: valueText's form of value if given, plus the unit
    // after a space. Value "5" with unit "km" reads "5 km".
    val shown = (valueText?.invoke(value) ?: value) + (unit?.let { " $it" } ?: "")
    // The closed row returns early, so the form below is composed only while editing.
    if (!editing) {
        KitRow(label, null, icon, null, onClick = { editing = true }) { TrailingText(shown) }
        return
    }
    // Validation runs against the current draft on every recomposition, not only on save.
    val problem = (validate ?: errorOf)?.invoke(draft)
    Column(Modifier.fillMaxWidth().padding(horizontal = ROW_SIDE, vertical = 8.dp)) {
        // The supporting line shows the validation problem first, then a save error, then helper.
        // Either kind of error also marks the field as in error.
        TextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.fillMaxWidth(),
            label = { AppText(label) },
            placeholder = inputPlaceholder?.let { { AppText(it) } },
            supportingText = (problem ?: failure ?: helper)?.let { { AppText(it) } },
            isError = problem != null || failure != null,
            singleLine = true,
            keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel discards the draft and the save error, and closes the form.
            TextButton({ editing = false; draft = value; failure = null }) { AppText("Отмена") }
            // Save is enabled only when validation passes and the trimmed draft differs from
            // value. With value "5", a draft of "5 " trims to "5", so Save stays disabled.
            TextButton(
                onClick = {
                    scope.launch {
                        // The draft is trimmed before saving, and the save runs in the row's
                        // coroutine scope. Any exception becomes failure, using its message or the
                        // fallback text, and the form stays open to show it. With no save handler,
                        // nothing throws and the form closes. Typing does not clear failure; only
                        // Cancel or a later successful save does.
                        failure = runCatching { (onSave ?: saveAction)?.invoke(draft.trim()) }
                            .exceptionOrNull()?.let { it.message ?: "Не сохранилось" }
                        if (failure == null) editing = false
                    }
                },
                enabled = problem == null && draft.trim() != value,
            ) { AppText("Сохранить") }
        }
    }
}

/** Строка с описанием и своим хвостом справа ([trailing]); нажатие — [onClick]. */
@Composable
fun ActionItemRow(
    title: String,
    description: String? = null,
    icon: ImageVector? = null,
    hue: Hue? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The caller's trailing content becomes KitRow's tail unchanged.
    KitRow(title, description, icon, hue, onClick = onClick, trailing = trailing)
}

/** Строка меню настроек; у открытой сейчас страницы ([isOpen]) строка подсвечена. */
@Composable
fun SettingsMenuRow(
    title: String,
    icon: ImageVector,
    hue: Hue = Hue.Accent,
    isOpen: Boolean = false,
    value: String? = null,
    onClick: () -> Unit,
) {
    // The highlight is the first modifier in KitRow's chain, so it fills the whole row including
    // its padding. The tail shows ExpandLess while open and ExpandMore otherwise.
    KitRow(
        title, null, icon, hue,
        Modifier.background(if (isOpen) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else Color.Transparent),
        onClick = onClick,
    ) {
        TrailingText(value)
        Icon(if (isOpen) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, Modifier.size(20.dp))
    }
}

/** Пункт меню; [label] и [icon] — короткая запись для [text] и [leadingIcon]. */
@Composable
fun DropdownMenuItem(
    text: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    label: String? = null,
    icon: ImageVector? = null,
) {
    // The Material 3 item is imported under another name so this function can reuse it, and
    // PickerRow's menu items go through this wrapper. text falls back to label, or to an empty
    // string when both are absent. leadingIcon falls back to a plain Icon of icon. The tap goes
    // through withTap.
    M3DropdownMenuItem(
        text = text ?: { AppText(label.orEmpty()) },
        onClick = withTap(onClick),
        modifier = modifier,
        leadingIcon = leadingIcon ?: icon?.let { { Icon(it, null) } },
        trailingIcon = trailingIcon,
        enabled = enabled,
    )
}
