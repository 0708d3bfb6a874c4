/*
 * Shared Compose building blocks for app pages: notices, empty states, page headers, form and
 * settings layouts, segmented and picture pickers, cards, the settings menu and search, and window
 * wrappers. Many of these composables take several parameters for the same value and merge them
 * with Elvis chains, so the first non-null name in each chain wins and the later ones are ignored.
 * Colors come from the Material color scheme plus app helpers such as cardColor, pageColor,
 * fieldColor and Hue. Every window here goes through the local Dialog, which always calls
 * CoversScene before its content, so SheetOrPage and OptionSheet get that too. The settings pieces
 * report back differently: the menu passes a section key to onSelect, while search results pass
 * the whole SettingsIndex entry to onOpen.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog as WindowDialog
import androidx.compose.ui.window.DialogProperties
import com.zenmerex.app.core.settings.SettingsIndex

/**
 * Плашка-сообщение: текст, необязательные заголовок, иконка и кнопки. Цвет — [tone]; [error]
 * (или [isError]) даёт тон Danger, [warn] — Warning. [eyebrow] — мелкая надпись сверху,
 * [progress] — своё содержимое под текстом, [strong] выделяет текст.
 * Вторые имена: [caption], [body] — [text]; [action], [label] — [actionLabel]; [dismiss] —
 * [dismissLabel]; [onClick] — [onAction].
 */
@Composable
fun Notice(
    text: String? = null,
    error: Boolean = false,
    actionLabel: String? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    icon: ImageVector? = null,
    tone: NoticeTone? = null,
    eyebrow: String? = null,
    actionIcon: ImageVector? = null,
    progress: (@Composable () -> Unit)? = null,
    dismissLabel: String? = null,
    onDismiss: (() -> Unit)? = null,
    isError: Boolean = false,
    warn: Boolean = false,
    strong: Boolean = false,
    caption: String? = null,
    body: String? = null,
    action: String? = null,
    label: String? = null,
    dismiss: String? = null,
    onClick: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
) {
    // The scheme is read once and used for the tone color and the Danger and Accent hues below.
    val scheme = MaterialTheme.colorScheme
    // An explicit tone beats the flags, and error or isError beats warn. For example, warn = true
    // with error = true gives Danger, and no flags at all gives Accent.
    val kind = tone ?: when {
        error || isError -> NoticeTone.Danger
        warn -> NoticeTone.Warning
        else -> NoticeTone.Accent
    }
    // Warning uses a fixed Amber hue rather than a scheme color. The chosen hue feeds the 10%
    // background, the 25% border, the icon tint, the eyebrow and the action label.
    val hue = when (kind) {
        NoticeTone.Danger -> scheme.error
        NoticeTone.Warning -> Hue.Amber.color()
        NoticeTone.Accent -> scheme.primary
    }
    // Aliases are merged here: onAction beats onClick, actionLabel beats action and then label,
    // and text beats caption and then body.
    val act = onAction ?: onClick
    val button = actionLabel ?: action ?: label
    val words = text ?: caption ?: body
    // Clipping comes before the background so the tint follows the 14dp corners, and the border is
    // drawn with the same shape.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(hue.copy(alpha = 0.10f))
            .border(1.dp, hue.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The eyebrow is always uppercased and takes the hue color, which sets it apart from the
        // title.
        eyebrow?.let { AppText(it.uppercase(), color = hue, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // With no icon given, the icon follows the resolved tone: an error outline for Danger,
            // a warning sign for Warning and info for Accent.
            Icon(
                icon ?: when (kind) {
                    NoticeTone.Danger -> Icons.Outlined.ErrorOutline
                    NoticeTone.Warning -> Icons.Outlined.WarningAmber
                    NoticeTone.Accent -> Icons.Outlined.Info
                },
                null, Modifier.size(20.dp), tint = hue,
            )
            // The weight lets the text column take the width left after the 20dp icon, so long
            // text wraps beside the icon instead of pushing it out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                title?.let { AppText(it, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium) }
                words?.let {
                    AppText(
                        it, style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (strong) FontWeight.SemiBold else null,
                    )
                }
            }
        }
        // Custom progress content sits below the icon row at the full inner width, not indented
        // under the text.
        progress?.invoke()
        val closeLabel = dismissLabel ?: dismiss
        // The button row appears only when at least one pair has both a label and a callback. A
        // label without its callback, or a callback without its label, draws nothing.
        if ((button != null && act != null) || (closeLabel != null && onDismiss != null)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The dismiss button comes first, so with Arrangement.End the action ends up at
                // the far right.
                if (closeLabel != null && onDismiss != null) TextButton(onDismiss) { AppText(closeLabel) }
                if (button != null && act != null) {
                    TextButton(act) {
                        // The action icon is drawn only inside the action button, with 4dp of
                        // padding before the label.
                        actionIcon?.let { Icon(it, null, Modifier.size(18.dp).padding(end = 4.dp)) }
                        AppText(button, color = hue, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * Пустое место с иконкой, заголовком и пояснением; [actionLabel] с [onAction] даёт кнопку, вторая
 * пара ([secondLabel], [onSecond]) — вторую. Вторые имена пояснения: [hint], [body], [subtitle],
 * [message]; [actionText] — [actionLabel]; [onOperate] — [onAction].
 */
@Composable
fun EmptyState(
    icon: ImageVector? = null,
    title: String = "",
    text: String? = null,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    actionIcon: ImageVector? = null,
    secondLabel: String? = null,
    secondIcon: ImageVector? = null,
    onSecond: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    hint: String? = null,
    body: String? = null,
    subtitle: String? = null,
    message: String? = null,
    actionText: String? = null,
    onOperate: (() -> Unit)? = null,
) {
    // The block fills the width with 24dp padding and centers every child horizontally.
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        icon?.let { Icon(it, null, Modifier.size(44.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The title is always drawn, even when it is the default empty string.
        AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        (text ?: hint ?: body ?: subtitle ?: message)?.takeIf { it.isNotEmpty() }?.let {
            AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        }
        // actionLabel beats actionText and onAction beats onOperate. The first button appears only
        // when both a label and a callback resolve.
        val first = actionLabel ?: actionText
        val go = onAction ?: onOperate
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first button uses PillButton's default kind and the second uses Secondary. Both
            // are Small, so the pair fits under a short message.
            if (first != null && go != null) PillButton(first, go, icon = actionIcon, size = ButtonSize.Small)
            if (secondLabel != null && onSecond != null) {
                // The second button needs both secondLabel and onSecond, and it ignores the alias
                // names used by the first button.
                PillButton(secondLabel, onSecond, kind = ButtonKind.Secondary, icon = secondIcon, size = ButtonSize.Small)
            }
        }
    }
}

/** Пустая страница на всю область: иконка, название, пояснение. */
@Composable
fun EmptyPage(icon: ImageVector, title: String, text: String) {
    // The page fills the whole area and centers the empty state, capped at 420dp so the text does
    // not stretch across wide screens.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        EmptyState(icon, title, text, Modifier.widthIn(max = 420.dp))
    }
}

/**
 * Шапка страницы: назад (или крестик при [close]), название и свои кнопки справа ([trailing]).
 * [compact] делает её ниже, [flat] — без фона, [divider] проводит линию снизу, [gap] добавляет
 * отступ под ней. [onClose] закрывает страницу крестиком ([back] рисует вместо него стрелку);
 * [backLabel] подписывает стрелку; [menuRows] — строки меню под кнопкой «ещё».
 */
@Composable
fun PageBar(
    title: String? = null,
    onBack: (() -> Unit)? = null,
    modifier: Modifier? = null,
    compact: Boolean = false,
    flat: Boolean = false,
    close: Boolean = false,
    onClose: (() -> Unit)? = null,
    back: Boolean = false,
    backLabel: String? = null,
    divider: Boolean = false,
    gap: Boolean = false,
    menuRows: (@Composable ColumnScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // onBack is preferred over onClose. With neither set, no leading button is drawn.
    val leave = onBack ?: onClose
    // When onBack is set, the close flag picks the cross. When only onClose is set, the cross
    // shows unless back is true. For example, onClose with back = false shows a cross, and onBack
    // with close = false shows an arrow.
    val cross = if (onBack != null) close else !back
    // The modifier may be null. A flat bar skips the page background, so it takes on whatever lies
    // behind it.
    Column((modifier ?: Modifier).fillMaxWidth().then(if (flat) Modifier else Modifier.background(pageColor()))) {
        // The minimum height is 48dp when compact and 60dp otherwise, and taller content can still
        // grow the bar.
        Row(
            Modifier.fillMaxWidth().heightIn(min = if (compact) 48.dp else 60.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leave != null) {
                // The button's accessibility title is a non-empty backLabel, or otherwise a close
                // or back word that matches the drawn icon.
                IconButton(leave, title = backLabel?.takeIf { it.isNotEmpty() } ?: if (cross) "Закрыть" else "Назад") {
                    Icon(if (cross) Icons.Outlined.Close else Icons.AutoMirrored.Outlined.ArrowBack, null)
                }
                // The visible back label appears only next to an existing leading button, and only
                // when it is non-empty.
                if (!backLabel.isNullOrEmpty()) AppText(backLabel, color = MaterialTheme.colorScheme.primary)
            }
            // The weighted title pushes the trailing buttons to the end. A null title still takes
            // that space as empty text, and a long title is cut to one line with an ellipsis.
            AppText(
                title.orEmpty(), Modifier.weight(1f).padding(horizontal = 8.dp),
                style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            BarButtons(content = trailing)
            // Menu rows are stacked in a column at the very end of the bar, after the trailing
            // buttons.
            if (menuRows != null) Column(content = menuRows)
        }
        // The divider and the gap are drawn below the bar row, in that order, inside the same
        // background.
        if (divider) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        if (gap) Spacer(Modifier.height(12.dp))
    }
}

/** Поле формы с подписью сверху. */
@Composable
fun FieldBlock(label: String?, content: @Composable ColumnScope.() -> Unit) {
    // Every field gets 6dp of vertical padding, and the label and content are spaced 6dp apart.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label is indented 4dp and drawn in the variant color, which makes it lighter than
        // the field content.
        label?.let { AppText(it, Modifier.padding(start = 4.dp), MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge) }
        content()
    }
}

/** Прокручиваемая колонка страницы настроек, не шире [maxWidth], по центру. */
@Composable
fun SettingsPageColumn(
    maxWidth: Dp = 640.dp,
    spacing: Dp = 8.dp,
    scroll: ScrollState? = null,
    scrollState: ScrollState? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A passed state (scroll first, then scrollState) lets the caller keep or restore the
    // position. Otherwise a remembered state is used for this composition.
    val state = scroll ?: scrollState ?: rememberScrollState()
    // The scrolling Box covers the whole area, so dragging in the side margins also scrolls.
    // TopCenter centers the narrower column.
    Box(Modifier.fillMaxSize().verticalScroll(state), contentAlignment = Alignment.TopCenter) {
        // widthIn followed by fillMaxWidth fills up to the limit. For example, in a 1000dp-wide
        // area with the default 640dp, the column is 640dp wide and centered.
        Column(
            Modifier.widthIn(max = maxWidth).fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 12.dp + LocalBarInsets.current.bottom),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}

/**
 * Переключатель из нескольких сегментов [options] (значение и надпись); выбран [selected].
 * [icon] рисует у сегмента иконку, с [iconsOnly] — без надписи. Вторые имена: [items],
 * [segments] — [options]; [onChange], [onSelected], [onLayer] — [onSelect].
 */
@Composable
fun <T> SegmentedControl(
    options: List<Pair<T, String>> = emptyList(),
    selected: T,
    modifier: Modifier = Modifier,
    height: Dp = 36.dp,
    icon: ((T) -> ImageVector)? = null,
    iconsOnly: Boolean = false,
    onSelect: ((T) -> Unit)? = null,
    items: List<Pair<T, String>>? = null,
    segments: List<Pair<T, String>>? = null,
    onChange: ((T) -> Unit)? = null,
    onSelected: ((T) -> Unit)? = null,
    onLayer: ((T) -> Unit)? = null,
    onPick: ((T) -> Unit)? = null,
) {
    // items beats segments, which beats options. With all of them left empty, no segments are
    // drawn.
    val all = items ?: segments ?: options
    // The first non-null callback among the five names receives picks. With none set, taps do
    // nothing.
    val pick = onSelect ?: onChange ?: onSelected ?: onLayer ?: onPick
    val scheme = MaterialTheme.colorScheme
    // The pill track is tinted 7% onSurface. Its 3dp inner padding leaves a rim around the
    // selected segment.
    Row(
        modifier
            .height(height)
            .clip(PillShape)
            .background(scheme.onSurface.copy(alpha = 0.07f))
            .padding(3.dp),
    ) {
        // Each segment gets an equal weight. For example, three options each take a third of the
        // track width inside the padding.
        all.forEach { (value, title) ->
            val on = value == selected
            // Equality with selected decides which segment gets the card color. Tapping the
            // already-selected segment does not call pick, so the callback fires only on a change.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clip(PillShape)
                    .background(if (on) cardColor() else Color.Transparent)
                    .tapClickable(onClickLabel = title) { if (!on) pick?.invoke(value) },
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The icon carries the title as its description only when the text is hidden,
                    // so screen readers still get a label.
                    icon?.let { Icon(it(value), if (iconsOnly) title else null, Modifier.size(18.dp)) }
                    // Text is hidden only when iconsOnly is set and an icon exists. iconsOnly
                    // without an icon still shows the title, so a segment is never blank.
                    if (!iconsOnly || icon == null) {
                        AppText(
                            title, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (on) scheme.onSurface else scheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Выбор картинкой: сетка вариантов [options] в рамке [frame], выбранный обведён. [note] —
 * пояснение под сеткой. Лямбда после скобок — [onPick].
 */
@Composable
fun <T> PictureChoices(
    options: List<PictureOption<T>>,
    selected: T,
    frame: PictureFrame = PictureFrame.Tile,
    note: String? = null,
    onSelect: ((T) -> Unit)? = null,
    onPick: ((T) -> Unit)? = null,
) {
    // Only the Circle frame is round. Every other frame uses 14dp corners.
    val shape = if (frame == PictureFrame.Circle) CircleShape else RoundedCornerShape(14.dp)
    // The side is 72dp for Circle, 88dp for Tile, and 96dp for Phone and Screen.
    val side = when (frame) {
        PictureFrame.Circle -> 72.dp
        PictureFrame.Tile -> 88.dp
        PictureFrame.Phone, PictureFrame.Screen -> 96.dp
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // All options sit in a single non-scrolling row with 12dp gaps. They never wrap to a new
        // line.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            options.forEach { o ->
                val on = o.value == selected
                // The caption column is capped at the picture side, so a long title is cut with an
                // ellipsis instead of widening the slot.
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.widthIn(max = side)) {
                    // A selected option gets a 3dp primary border and the rest get a 1dp outline.
                    // Options marked soon cannot be tapped, and onSelect is tried before onPick.
                    Box(
                        Modifier
                            .size(side)
                            .then(if (frame == PictureFrame.Phone) Modifier.aspectRatio(0.56f) else Modifier)
                            .clip(shape)
                            .border(if (on) 3.dp else 1.dp, if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, shape)
                            .tapClickable(enabled = !o.soon, onClickLabel = o.title) { (onSelect ?: onPick)?.invoke(o.value) },
                        contentAlignment = Alignment.Center,
                        content = o.picture,
                    )
                    // Options that are not yet available get a "soon" suffix after their title.
                    AppText(
                        if (o.soon) "${o.title} · скоро" else o.title, Modifier.padding(top = 4.dp),
                        style = quietStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis,
                        fontWeight = if (on) FontWeight.SemiBold else null,
                    )
                }
            }
        }
        // The note is placed under the whole row, not under a single option.
        note?.let { Hint(it) }
    }
}

/** Крупная карточка-переход: иконка, название и пояснение. */
@Composable
fun HeroAction(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // The entire card is the click target, not just the icon or the title.
    CardSurface(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The icon tile always uses the Violet hue at 44dp, whatever the destination.
            IconTile(icon, Hue.Violet, size = 44.dp)
            Column(Modifier.weight(1f)) {
                AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                AppText(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Крупное число на карточке. */
@Composable
fun HeroFigure(text: String) {
    // The figure is forced to one line, so a long figure is clipped rather than wrapped.
    AppText(text, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold, maxLines = 1)
}

/** Карточка главной страницы; цвета можно задать. */
@Composable
fun HappierCard(
    modifier: Modifier = Modifier,
    backgroundColor: Color = cardColor(),
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // backgroundColor is passed through as the surface color.
    CardSurface(modifier, color = backgroundColor) {
        // Providing contentColor makes nested text and icons that use the default color follow it,
        // with no need to pass a color to each one.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
        }
    }
}

/** Карточка Material в форме карточек приложения. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    colors: CardColors = CardDefaults.cardColors(containerColor = cardColor()),
    border: BorderStroke? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the app's shared cardShape is added. The colors, border and content go straight to the
    // Material Card.
    Card(modifier, cardShape, colors, border = border, content = content)
}

/** Ширина бокового меню настроек. */
val SettingsMenuWidth: Dp = 300.dp

/**
 * Меню разделов настроек: группы [groups] со строками; открытый раздел — [current] (или
 * [pageName]). [sidebar] убирает карточный фон (меню стоит сбоку страницы), [trailing] — своё
 * содержимое под группами, [footnote] — подпись внизу.
 */
@Composable
internal fun SettingsSectionMenu(
    groups: List<SettingsSectionGroup>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    current: String? = null,
    pageName: String? = null,
    title: String? = null,
    sidebar: Boolean = false,
    footnote: String? = null,
    trailing: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // current beats pageName. The section whose key equals this value is highlighted.
    val open = current ?: pageName
    // The menu scrolls by itself with its own remembered state, which is separate from the page's
    // scroll.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp)) {
        title?.let { AppText(it, Modifier.padding(8.dp), style = largeTitleStyle()) }
        groups.forEach { g ->
            g.title?.let { GroupTitle(it) }
            // The rows lambda is built once per group so the same rows can go either into a plain
            // column or into a card.
            val rows: @Composable ColumnScope.() -> Unit = {
                g.sections.forEachIndexed { i, s ->
                    if (i > 0) RowDivider(inset = true)
                    // The badge shows s.value when it is set. Otherwise it shows the count only
                    // when the count is positive, so a count of 3 gives "3" and 0 gives no badge.
                    // Busy sections are disabled.
                    NavRow(
                        s.title, s.subtitle, s.icon, s.value ?: s.count.takeIf { it > 0 }?.toString(), s.hue,
                        Modifier.background(if (s.key == open) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else Color.Transparent),
                        enabled = !s.busy,
                    ) { onSelect(s.key) }
                }
            }
            // In sidebar mode the rows sit directly on the page. Otherwise each group is wrapped
            // in its own card.
            if (sidebar) Column(content = rows) else CardSurface(Modifier.fillMaxWidth()) { Column(content = rows) }
            // A 12dp gap follows every group, including the last one before the trailing content.
            Spacer(Modifier.height(12.dp))
        }
        // Trailing content is invoked with this column's scope, so it stacks under the groups and
        // scrolls with them.
        trailing?.invoke(this)
        footnote?.let { Hint(it, Modifier.padding(8.dp)) }
    }
}

/** Поле поиска по настройкам; с [focus] сразу получает ввод, [onClose] закрывает поиск. */
@Composable
fun SettingsSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    focus: Boolean = false,
    onClose: (() -> Unit)? = null,
) {
    // The requester is remembered, so the same instance stays attached to the field across
    // recompositions.
    val requester = remember { FocusRequester() }
    // The effect keyed on Unit runs once each time focus becomes true and enters composition.
    // runCatching swallows any failure of the focus request.
    if (focus) LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    // Matching container colors and transparent indicators make the field look the same in both
    // states, as a filled pill with no underline.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().focusRequester(requester),
        placeholder = { AppText("Поиск в настройках") },
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        trailingIcon = onClose?.let { { IconButton(it, title = "Закрыть поиск") { Icon(Icons.Outlined.Close, null) } } },
        singleLine = true,
        shape = PillShape,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = fieldColor(), unfocusedContainerColor = fieldColor(),
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/** Найденные настройки; нажатие открывает настройку через [onOpen]. */
@Composable
fun SettingsSearchResults(found: List<SettingsIndex.Entry>, onOpen: (SettingsIndex.Entry) -> Unit) {
    // An empty result list shows only a hint and returns early, so no card is drawn.
    if (found.isEmpty()) {
        Hint("Ничего не нашлось", Modifier.padding(16.dp))
        return
    }
    CardSurface(Modifier.fillMaxWidth()) {
        Column {
            // Dividers go only between rows, never above the first row or below the last.
            found.forEachIndexed { i, e ->
                if (i > 0) RowDivider()
                // An empty location is passed as null, so that row shows no subtitle line.
                NavRow(e.title, e.where.takeIf { it.isNotEmpty() }) { onOpen(e) }
            }
        }
    }
}

/**
 * Плашка сбоку строки: фон карточки со скруглением [radius], отступом [inset] и обводкой
 * [stroke]; [selected] подкрашивает её акцентом.
 */
@Composable
fun Modifier.sidePlaque(selected: Boolean, inset: Dp, radius: Dp, stroke: Dp): Modifier {
    // The padding comes before the clip, so the inset is space outside the rounded shape.
    val shape = RoundedCornerShape(radius)
    val scheme = MaterialTheme.colorScheme
    // When selected, the plaque gets a 12% primary fill and a 40% primary border. Otherwise it
    // gets the card color and the outline variant.
    return padding(horizontal = inset)
        .clip(shape)
        .background(if (selected) scheme.primary.copy(alpha = 0.12f) else cardColor())
        .border(stroke, if (selected) scheme.primary.copy(alpha = 0.4f) else scheme.outlineVariant, shape)
}

/**
 * Одно и то же содержимое либо прямо на странице ([inline]), либо в окне поверх неё: с заголовком
 * [title] и крестиком [onClose].
 */
@Composable
fun SheetOrPage(
    inline: Boolean,
    onClose: () -> Unit,
    title: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One body serves both modes: a title row followed by the content. The close button is drawn
    // only in window mode, since inline content has no window to close.
    val body: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).padding(start = 8.dp)) { title() }
                if (!inline) IconButton(onClose, title = "Закрыть") { Icon(Icons.Outlined.Close, null) }
            }
            Column(content = content)
        }
    }
    // Inline mode draws the body directly with no scroll of its own. Window mode turns off the
    // platform width so the 560dp cap applies, and it scrolls the body inside the surface.
    if (inline) body()
    else Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(24.dp),
            shape = RoundedCornerShape(24.dp), color = pageColor(),
        ) { Column(Modifier.verticalScroll(rememberScrollState())) { body() } }
    }
}

/** Окно поверх приложения; пока оно открыто, 3D-сцена под ним убрана. */
@Composable
fun Dialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    // Because this Dialog shares the window Dialog's name, the library one is imported as
    // WindowDialog and all windows in this code go through this wrapper.
    WindowDialog(onDismissRequest, properties) {
        // CoversScene is always called before the content, in every window.
        CoversScene()
        content()
    }
}

/** Окно-список вариантов [options]; выбранный ([selected]) отмечен, выбор уходит в [onPick]. */
@Composable
fun <T> OptionSheet(
    title: String,
    options: List<Option<T>>,
    selected: T?,
    onDismiss: () -> Unit,
    onPick: (T) -> Unit,
) {
    // Closing the window by tapping outside or pressing back calls onDismiss.
    Dialog(onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = pageColor()) {
            // The list is between 280dp and 420dp wide and does not scroll.
            Column(Modifier.widthIn(min = 280.dp, max = 420.dp).padding(vertical = 12.dp)) {
                AppText(title, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // An option is marked when its value equals selected, so a null selected marks
                // nothing unless an option's value is itself null. Picking calls only onPick, not
                // onDismiss.
                options.forEach { o ->
                    ChoiceRow(o.title, o.subtitle, o.value == selected) { onPick(o.value) }
                }
            }
        }
    }
}
