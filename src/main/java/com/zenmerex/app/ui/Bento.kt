package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bento-grid primitives: small tiles in a responsive row that stacks into a
// single column when a tile head cannot fit its title, plus picture tiles.

/** Set by a BentoRow; a tile head flips it to true when the row has to stack
 * its tiles into one column. null outside a BentoRow. */
private val LocalTilesCramped = staticCompositionLocalOf<MutableState<Boolean>?> { null }

@Composable
fun BentoRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The row stacks into a column once a tile head reports (through
    // LocalTilesCramped) that its widest title word cannot fit even the full
    // row width. The flag resets when the width or the font scale changes.
    BoxWithConstraints(modifier.fillMaxWidth().padding(top = 10.dp)) {
        val fontScale = LocalDensity.current.fontScale
        val cramped = remember(maxWidth, fontScale) { mutableStateOf(false) }
        CompositionLocalProvider(LocalTilesCramped provides cramped) {
            if (cramped.value) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) { content(StackedTiles) }
            } else {
                // height(IntrinsicSize.Min) gives every tile the height of
                // the tallest one in the row.
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) { content() }
            }
        }
    }
}

@Composable
fun BentoTile(
    title: String = "",
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    hue: Hue = Hue.Accent,
    value: String? = null,
    /** Stat mode: the number, big and confident. */
    figure: String? = null,
    unit: String? = null,
    onClick: (() -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    /** Picture tiles: the visual fills the card and the text (name + `value`
     * as a subtitle) overlays it on a bottom scrim. */
    backdrop: (@Composable BoxScope.() -> Unit)? = null,
    /** Preview picture form: a preview strip at the card's top and the name +
     * `value` as a plain block below, instead of the scrim. Either this or
     * `backdrop` switches to the picture form; `backdrop` wins when both are
     * set. */
    preview: (@Composable () -> Unit)? = null,
    /** Второе имя [title]. */
    label: String? = null,
    /** With a detail the tile is a stat: `value` goes big (as [figure]) and the detail under it. */
    detail: String? = null,
    /** Второе имя [footer]. */
    visual: (@Composable () -> Unit)? = null,
) {
    val title = label ?: title
    val figure = figure ?: value.takeIf { detail != null }
    val value = detail ?: value
    val footer = footer ?: visual
    if (preview != null || backdrop != null) {
        PictureTile(
            title = title,
            modifier = modifier,
            value = value,
            onClick = onClick,
            preview = preview,
            backdrop = backdrop,
        )
        return
    }
    // Standard tile: icon + title up top, body under them. fillMaxHeight lets
    // the tile take the row's height; heightIn sets a 108 dp floor.
    CardSurface(
        modifier = modifier.fillMaxHeight().heightIn(min = 108.dp),
        onClick = onClick,
    ) {
        Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 12.dp, bottom = 14.dp)) {
            TileHead(title, icon, hue, onClick != null)
            if (figure != null) {
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
                    AppText(
                        figure,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontSize = 30.sp,
                            letterSpacing = (-0.8).sp,
                            lineHeight = 34.sp,
                        ),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    if (unit != null) AppText(
                        unit,
                        style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 2.dp, bottom = 4.dp),
                    )
                }
            }
            if (value != null) {
                AppText(
                    value,
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            if (footer != null) {
                // The weighted spacer pins the footer to the tile's bottom.
                Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
                OnCard { footer() }
            }
        }
    }
}

// Standard tile head: icon · title · chevron in one row when the title's
// widest word fits the width left beside the icon and chevron; otherwise the
// title goes under them. A head whose widest word does not fit even the full
// width marks the enclosing BentoRow as cramped.
@Composable
private fun TileHead(
    title: String,
    icon: ImageVector?,
    hue: Hue,
    chevron: Boolean,
) {
    val titleStyle = MaterialTheme.typography.titleSmall.copy(
        fontSize = 15.5.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp,
    )
    val measurer = rememberTextMeasurer()
    // Measured once per title and style. TextStyle compares by value, so the fresh copy made on
    // each composition does not rerun this.
    val widestWord = remember(title, titleStyle, measurer) {
        widestWordWidth(title, titleStyle, measurer)
    }
    val cramped = LocalTilesCramped.current
    Layout(
        // Always three children (icon, title, chevron); empty Boxes hold the
        // missing slots so the measure policy can index them.
        content = {
            if (icon != null) {
                IconTile(icon, hue, size = 28.dp)
            } else {
                // An empty Box measures to zero size, so a missing icon or chevron takes no width
                // or height.
                Box(Modifier)
            }
            WholeWordsText(
                title,
                style = titleStyle,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (chevron) {
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.outline,
                    modifier = Modifier.size(20.dp),
                )
            } else {
                Box(Modifier)
            }
        },
        measurePolicy = remember(icon, widestWord, cramped) {
            MeasurePolicy { measurables, constraints ->
                val iconM = measurables[0]
                val titleM = measurables[1]
                val chevronM = measurables[2]
                // Icon and chevron are measured first, at their natural size, so the title's share
                // is whatever width they leave.
                val side = Constraints()
                val iconP = iconM.measure(side)
                val chevronP = chevronM.measure(side)
                // The gap follows only a real icon. Without one, the empty Box has zero width and
                // the title starts at x = 0.
                val gap = if (icon != null) 8.dp.roundToPx() else 0
                val sideWidth = iconP.width + gap + chevronP.width
                // Clamped at zero because Constraints rejects a negative maxWidth, which would
                // happen when the icon and chevron alone are wider than the head. With unbounded
                // width this value means nothing and is only used behind hasBoundedWidth.
                val middleMax = (constraints.maxWidth - sideWidth).coerceAtLeast(0)
                // A word only counts as fitting with a 6% margin to spare.
                val twoLine = constraints.hasBoundedWidth && widestWord > middleMax * 0.94f
                // Writing the flag during measurement recomposes BentoRow into its Column form.
                // Nothing here ever sets it back to false; only a new width or font scale in
                // BentoRow does that. The check runs only when twoLine holds, which also
                // guarantees a bounded maxWidth.
                if (twoLine && cramped != null && widestWord > constraints.maxWidth * 0.94f) {
                    // Even the full row width cannot hold the widest word:
                    // the row has to stack.
                    cramped.value = true
                }
                if (!twoLine) {
                    // One row: icon · title · chevron.
                    val titleP = titleM.measure(
                        Constraints(
                            maxWidth = if (constraints.hasBoundedWidth) middleMax
                            else Constraints.Infinity,
                        ),
                    )
                    val height = maxOf(iconP.height, titleP.height, chevronP.height)
                    // Bounded width: fill it, so the chevron ends on the right
                    // edge. Unbounded: the natural sum of the parts.
                    val rowWidth = if (constraints.hasBoundedWidth) constraints.maxWidth
                    else iconP.width + gap + titleP.width + chevronP.width
                    layout(rowWidth, height) {
                        // Each child is centred against the tallest one; integer division puts any
                        // odd pixel below.
                        iconP.place(0, (height - iconP.height) / 2)
                        titleP.place(iconP.width + gap, (height - titleP.height) / 2)
                        chevronP.place(rowWidth - chevronP.width, (height - chevronP.height) / 2)
                    }
                } else {
                    // Icon · chevron on top, the title under them across the
                    // full width.
                    val titleP = titleM.measure(Constraints(maxWidth = constraints.maxWidth))
                    val headHeight = maxOf(iconP.height, chevronP.height)
                    val gapY = 6.dp.roundToPx()
                    layout(
                        constraints.maxWidth,
                        headHeight + gapY + titleP.height,
                    ) {
                        iconP.place(0, (headHeight - iconP.height) / 2)
                        chevronP.place(
                            constraints.maxWidth - chevronP.width,
                            (headHeight - chevronP.height) / 2,
                        )
                        titleP.place(0, headHeight + gapY)
                    }
                }
            }
        },
    )
}

// Picture tile: either a backdrop filling the card with the name and value
// over a bottom scrim, or a preview strip above a plain name and value.
@Composable
private fun PictureTile(
    title: String,
    modifier: Modifier,
    value: String?,
    onClick: (() -> Unit)?,
    preview: (@Composable () -> Unit)?,
    backdrop: (@Composable BoxScope.() -> Unit)?,
) {
    val pictureTitleStyle = MaterialTheme.typography.titleMedium.copy(
        fontSize = 17.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // Same shell as BentoTile: the row's height, with a 108 dp floor.
    CardSurface(
        modifier = modifier.fillMaxHeight().heightIn(min = 108.dp),
        onClick = onClick,
    ) {
        if (backdrop != null) {
            // Clip the backdrop to the card shape.
            Box(Modifier.fillMaxSize().clip(cardShape)) {
                backdrop()
                // The scrim fades from clear to 50% black behind the white text. The 22 dp top
                // padding gives the fade room above the title.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f))),
                        )
                        .padding(start = PICTURE_PAD, top = 22.dp, end = PICTURE_PAD, bottom = PICTURE_PAD),
                ) {
                    AppText(
                        title,
                        style = pictureTitleStyle,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (value != null) AppText(
                        value,
                        style = quietStyle(),
                        color = Color.White.copy(alpha = 0.88f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        } else {
            Column(Modifier.fillMaxSize().padding(PICTURE_PAD)) {
                // clipToBounds keeps a preview wider than the strip from drawing outside it.
                Box(Modifier.fillMaxWidth().clipToBounds()) {
                    // PictureTile is reached with backdrop null only when preview is set, so this
                    // always has content here.
                    OnCard { preview?.invoke() }
                }
                // weight(1f) pins the name + subtitle to the card's bottom
                // edge.
                Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
                AppText(
                    title,
                    style = pictureTitleStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (value != null) AppText(
                    value,
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

private val PICTURE_PAD = 16.dp

/** Плитки BentoRow, сложенные в столбец: каждая во всю ширину, выравнивания строки ни на что не влияют. */
private object StackedTiles : RowScope {
    override fun Modifier.weight(weight: Float, fill: Boolean): Modifier = fillMaxWidth()
    override fun Modifier.align(alignment: Alignment.Vertical): Modifier = this
    override fun Modifier.alignBy(alignmentLine: HorizontalAlignmentLine): Modifier = this
    override fun Modifier.alignByBaseline(): Modifier = this
    override fun Modifier.alignBy(alignmentLineBlock: (Measured) -> Int): Modifier = this
}

/**
 * Плитка выбора картинкой: картинка [content] на заливке [background] в рамке высотой [height]
 * (и шириной [width], без неё — во всю ширину), под ней название [label] и пояснение [caption].
 * Выбранная обведена цветом акцента. Закрытая ([locked]) прикрыта [lockScrim] или [lockTint] и
 * помечена замком; нажатие на неё всё равно доходит до [onClick].
 */
@Composable
fun PictureTile(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    caption: String? = null,
    width: Dp? = null,
    height: Dp = 72.dp,
    padding: Dp = 0.dp,
    corner: Dp = 14.dp,
    background: Color = cardColor(),
    lockTint: Color? = null,
    lockScrim: Brush? = null,
    locked: Boolean = false,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(corner)
    val scheme = MaterialTheme.colorScheme
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
                .height(height)
                .clip(shape)
                .background(background)
                .border(if (selected) 2.dp else 1.dp, if (selected) scheme.primary else scheme.outlineVariant, shape)
                .tapClickable(onClickLabel = label, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center, content = content)
            if (locked) {
                val cover = if (lockScrim != null) Modifier.background(lockScrim)
                else Modifier.background((lockTint ?: scheme.surface).copy(alpha = 0.72f))
                Box(Modifier.matchParentSize().then(cover), contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Lock, null, Modifier.size(20.dp), tint = if (lockScrim != null) Color.White else scheme.onSurfaceVariant)
                }
            }
        }
        AppText(
            label, Modifier.padding(top = 4.dp), style = quietStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = if (selected) FontWeight.SemiBold else null,
        )
        if (caption != null) AppText(
            caption, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
