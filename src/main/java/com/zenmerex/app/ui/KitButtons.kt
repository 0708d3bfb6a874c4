/*
 * Wraps Material 3 buttons, switches, checkboxes and chips in the app's own composables, and
 * routes every click through withTap or withTick (or a haptics tick in Switch) before the caller's
 * handler runs. Many parameters have second names, and each composable resolves them with an elvis
 * chain where the first non-null value wins, so callers may use either spelling. PillButton is the
 * central piece: RowActionButton builds on it, and it keeps a remembered confirm-first state
 * between taps. PillButton and the first CircleButton read LocalPlainButtons and drop their card
 * shadow when it is true, and BarButtons wraps its row in PlainButtons.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Button as M3Button
import androidx.compose.material3.Checkbox as M3Checkbox
import androidx.compose.material3.FilledTonalButton as M3FilledTonalButton
import androidx.compose.material3.IconButton as M3IconButton
import androidx.compose.material3.Switch as M3Switch
import androidx.compose.material3.TextButton as M3TextButton

/** Размеры кнопок-таблеток: высота и боковые поля. */
enum class ButtonSize(val height: Dp, val side: Dp) {
    /**
     * height becomes the pill's minimum height and side its horizontal content padding; Large also
     * enlarges the icon to 20dp and switches the label to titleMedium.
     */
    Chip(28.dp, 10.dp), Small(34.dp, 14.dp), Regular(42.dp, 18.dp), Large(52.dp, 22.dp)
}

/** Текстовая кнопка с вибрацией на нажатие; [textColor] красит надпись. */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    textColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit,
) {
    // A textColor other than Unspecified replaces only the content color of colors, so the
    // container and disabled colors stay as passed.
    M3TextButton(
        onClick = withTap(onClick),
        modifier = modifier,
        enabled = enabled,
        colors = if (textColor == Color.Unspecified) colors else colors.copy(contentColor = textColor),
        contentPadding = contentPadding,
        content = content,
    )
}

/** Кнопка-текст для диалога. */
@Composable
fun AppDialogTextButton(text: String, onClick: () -> Unit) {
    // Goes through the kit TextButton, so the click is wrapped by withTap and default text-button
    // colors apply.
    TextButton(onClick) { AppText(text) }
}

/**
 * Кнопка с иконкой. [icon] — второе имя для [content]; [title] подписывает её для озвучки,
 * [size] задаёт сторону, [active] подкрашивает фон, [onLongClick] ловит долгое нажатие.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    onLongClick: (() -> Unit)? = null,
    title: String? = null,
    size: Dp? = null,
    active: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // content wins over icon; with neither, the button draws nothing but still takes clicks.
    val body = content ?: icon ?: {}
    var shaped = modifier
    if (size != null) shaped = shaped.size(size)
    // The description sits on the outer modifier, so it labels the whole button rather than only
    // the icon.
    if (title != null) shaped = shaped.semantics { contentDescription = title }
    // The tint is clipped to a circle and applied in the modifier before the button draws, at 0.14
    // alpha of primary.
    if (active) shaped = shaped.clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
    // The Material icon button has no long-press hook, so when onLongClick is given the button is
    // rebuilt from a Box with combinedClickable.
    if (onLongClick == null) {
        M3IconButton(withTap(onClick), shaped, enabled, colors, content = body)
    } else {
        val tap = withTap(onClick)
        // When size is given, shaped already carries it and size(size ?: 40.dp) applies the same
        // value again; without it the box is 40dp. A disabled box is drawn at 0.38 alpha, and
        // combinedClickable ignores both taps and long presses.
        Box(
            shaped
                .size(size ?: 40.dp)
                .clip(CircleShape)
                .combinedClickable(enabled = enabled, role = Role.Button, onLongClick = onLongClick, onClick = tap)
                .alpha(if (enabled) 1f else 0.38f),
            contentAlignment = Alignment.Center,
        ) {
            // colors.contentColor is used even when the button is disabled, because dimming comes
            // from the alpha above.
            CompositionLocalProvider(LocalContentColor provides colors.contentColor, content = body)
        }
    }
}

/**
 * Обычная кнопка темы. [containerColor], [contentColor] и [color] (то же, что контейнер) меняют
 * цвета, [minHeight] — наименьшую высоту.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
    color: Color = Color.Unspecified,
    minHeight: Dp = ButtonDefaults.MinHeight,
    content: @Composable RowScope.() -> Unit,
) {
    // containerColor takes precedence over color. For example, containerColor Unspecified with
    // color Red gives a Red fill, and if both are Unspecified the fill stays
    // colors.containerColor.
    val fill = if (containerColor != Color.Unspecified) containerColor else color
    // heightIn sets only a lower bound, so content can still make the button taller than
    // minHeight.
    M3Button(
        onClick = withTap(onClick),
        modifier = modifier.heightIn(min = minHeight),
        enabled = enabled,
        shape = shape,
        colors = colors.copy(
            containerColor = if (fill != Color.Unspecified) fill else colors.containerColor,
            contentColor = if (contentColor != Color.Unspecified) contentColor else colors.contentColor,
        ),
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * This is the tonal variant with its click wrapped by withTap; it takes no colors, so Material's
 * filled tonal defaults always apply.
 */
@Composable
fun FilledTonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.filledTonalShape,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    M3FilledTonalButton(
        onClick = withTap(onClick), modifier = modifier, enabled = enabled, shape = shape,
        contentPadding = contentPadding, content = content,
    )
}

/**
 * Кнопка-таблетка с надписью и, по желанию, иконкой. С [confirmAbove] первое нажатие только
 * просит подтвердить (надпись над кнопкой), действие идёт со второго.
 * [elevated] = false убирает тень. Вторые имена: [label], [title] — [text], [variant] — [kind],
 * [primary] — Primary или Secondary,
 * [leadingIcon] и [iconLeft] — [icon], [onTap] (последний, для лямбды после скобок) — [onClick].
 */
@Composable
fun PillButton(
    text: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    size: ButtonSize = ButtonSize.Regular,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    colors: ButtonColors? = null,
    confirmAbove: Boolean = false,
    label: String? = null,
    variant: ButtonKind? = null,
    primary: Boolean? = null,
    leadingIcon: ImageVector? = null,
    iconLeft: ImageVector? = null,
    title: String? = null,
    elevated: Boolean = true,
    onTap: (() -> Unit)? = null,
) {
    // With neither onClick nor onTap, the pill still reacts to taps and runs an empty action.
    val act = onClick ?: onTap ?: {}
    // text beats label, which beats title; if all are null, the pill shows only its icon.
    val words = text ?: label ?: title
    // variant beats primary, which beats kind. For example, variant null with primary false gives
    // Secondary even when kind is Danger.
    val look = variant ?: primary?.let { if (it) ButtonKind.Primary else ButtonKind.Secondary } ?: kind
    val glyph = icon ?: leadingIcon ?: iconLeft
    // The pending confirmation is remembered per call site, so it survives recomposition but
    // resets if the pill leaves composition.
    var asking by remember { mutableStateOf(false) }
    val plain = LocalPlainButtons.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The prompt appears above the pill only while a second tap is awaited, which pushes the
        // button down inside the Column.
        if (asking) {
            AppText(
                "Нажмите ещё раз, чтобы подтвердить",
                Modifier.padding(bottom = 6.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
                style = quietStyle(),
            )
        }
        // The shadow is skipped when LocalPlainButtons is true or elevated is false, and
        // size.height acts only as a minimum height.
        M3Button(
            onClick = withTap {
                // With confirmAbove, the first tap only arms the confirmation and the second
                // clears it and runs act. Without confirmAbove, asking never becomes true, so
                // every tap runs act.
                if (confirmAbove && !asking) asking = true
                else {
                    asking = false
                    act()
                }
            },
            modifier = Modifier
                .then(if (plain || !elevated) Modifier else Modifier.cardShadow(PillShape, 1.dp))
                .defaultMinSize(minHeight = size.height),
            enabled = enabled,
            shape = PillShape,
            colors = colors ?: look.colors(),
            contentPadding = PaddingValues(horizontal = size.side),
        ) {
            if (glyph != null) {
                Icon(glyph, null, Modifier.size(if (size == ButtonSize.Large) 20.dp else 18.dp))
                // The 8dp gap is added only when there is non-empty text, so an icon-only pill
                // keeps its icon centred.
                if (!words.isNullOrEmpty()) Box(Modifier.size(8.dp))
            }
            // Long labels are cut to one line with an ellipsis instead of making the pill taller.
            words?.let {
                AppText(
                    it, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold,
                    style = if (size == ButtonSize.Large) MaterialTheme.typography.titleMedium
                    else MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/** Большая кнопка главного действия; пока [busy], вместо надписи крутится индикатор. */
@Composable
fun HeroButton(text: String, onClick: () -> Unit, busy: Boolean = false, enabled: Boolean = true) {
    // Borrows the Large pill height as its minimum height and uses Material's default button
    // colors.
    M3Button(
        onClick = withTap(onClick),
        enabled = enabled,
        shape = PillShape,
        modifier = Modifier.defaultMinSize(minHeight = ButtonSize.Large.height),
    ) {
        // The spinner takes the button's LocalContentColor, so it matches the label. busy does not
        // disable the button; only enabled does.
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), LocalContentColor.current, strokeWidth = 2.dp)
        else AppText(text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Круглая кнопка с иконкой на подложке карточки. [description] (или [contentDescription],
 * [desc]) подписывает её; [softDot] ставит точку-напоминание, [selected] подсвечивает,
 * [danger] красит иконку цветом ошибки. Лямбда после скобок — [onTap].
 */
@Composable
fun CircleButton(
    icon: ImageVector,
    description: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    softDot: Boolean = false,
    selected: Boolean = false,
    danger: Boolean = false,
    contentDescription: String? = null,
    desc: String? = null,
    onTap: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // A selected button is filled with primary; otherwise it takes cardColor().
    val fill = if (selected) scheme.primary else cardColor()
    // selected is checked before danger, so a button that is both selected and danger gets
    // onPrimary ink.
    val ink = when {
        selected -> scheme.onPrimary
        danger -> scheme.error
        else -> scheme.onSurface
    }
    // The outer 40dp Box exists so the dot can be aligned over the button's corner.
    Box(modifier.size(40.dp)) {
        // cardShadow comes before clip, so the clip does not cut it off, while the click ripple
        // and background after the clip stay round. onClick beats onTap, and if both are null a
        // tap does nothing.
        Box(
            Modifier
                .size(40.dp)
                .then(if (LocalPlainButtons.current) Modifier else Modifier.cardShadow(CircleShape))
                .clip(CircleShape)
                .background(fill)
                .tapClickable(enabled, description ?: contentDescription ?: desc) { (onClick ?: onTap)?.invoke() }
                .alpha(if (enabled) 1f else 0.38f),
            contentAlignment = Alignment.Center,
        ) {
            // The same description chain labels the icon for accessibility.
            Icon(icon, description ?: contentDescription ?: desc, Modifier.size(22.dp), tint = ink)
        }
        // The 10dp error-colored dot is drawn after the button, so it sits on top at the top-right
        // corner.
        if (softDot) {
            Box(
                Modifier.align(Alignment.TopEnd).size(10.dp).clip(CircleShape).background(scheme.error),
            )
        }
    }
}

/** Круглая кнопка на своей заливке [fill] с содержимым цвета [ink] (панели просмотрщика). */
@Composable
fun CircleButton(onClick: () -> Unit, fill: Color, ink: Color, content: @Composable () -> Unit) {
    // This variant has no shadow, no disabled state and no description; ink reaches the content as
    // LocalContentColor.
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(fill).tapClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalContentColor provides ink, content = content)
    }
}

/** Небольшая кнопка справа в строке; [primary] закрашивает её цветом акцента. */
@Composable
fun RowActionButton(
    title: String,
    enabled: Boolean = true,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // This is always a Small pill; primary picks the Primary kind, otherwise Quiet.
    PillButton(
        title, onClick, kind = if (primary) ButtonKind.Primary else ButtonKind.Quiet,
        size = ButtonSize.Small, enabled = enabled,
    )
}

/** Ход работы справа в строке: [percent] от 0 до 100, без него — кружок без конца. */
@Composable
fun RowActionProgress(percent: Int? = null, modifier: Modifier = Modifier) {
    Box(modifier.size(28.dp), contentAlignment = Alignment.Center) {
        // percent is divided by 100, so 45 gives 0.45 progress. The value is not clamped, and null
        // shows an indeterminate spinner.
        if (percent == null) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        else CircularProgressIndicator({ percent / 100f }, Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}

/** Переключатель с тиком при смене. */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The tick fires before the caller's change handler on every toggle.
    val haptics = rememberHaptics()
    // A null onCheckedChange stays null, so the switch is not interactive and never ticks.
    M3Switch(
        checked,
        onCheckedChange?.let { change -> { on: Boolean -> haptics.tick(); change(on) } },
        modifier,
        enabled = enabled,
    )
}

/** Флажок; [onChange] — второе имя для [onCheckedChange]. */
@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onChange: ((Boolean) -> Unit)? = null,
) {
    // onCheckedChange wins over onChange; if both are null, the box shows its state but cannot be
    // toggled.
    M3Checkbox(checked, onCheckedChange ?: onChange, modifier, enabled)
}

/**
 * Фильтр-чип. [label] — надпись; она же может прийти лямбдой после скобок ([content]).
 */
@Composable
fun AppChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // The click goes through withTick, not withTap. label beats content, and with neither the chip
    // has an empty label.
    FilterChip(
        selected = selected,
        onClick = withTick(onClick),
        label = label ?: content ?: {},
        modifier = modifier,
        enabled = enabled,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        shape = PillShape,
    )
}

/** Ряд кнопок-таблеток с равными промежутками. */
@Composable
fun PillRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Children are spaced 8dp apart and centred vertically.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/** Ряд круглых кнопок в шапке страницы. */
@Composable
fun BarButtons(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The row gets 4dp of side padding and 6dp gaps, inside PlainButtons.
    PlainButtons {
        Row(
            modifier.padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
