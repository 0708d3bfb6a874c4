/*
 * Builds the chat-look settings screens: the background page with its wallpaper kinds, pattern
 * grid and image options, the messages page for bubble colours and text overrides, the glass
 * tuning controls, and a live chat preview. Each page reads the current ThemeChoice from AppPrefs,
 * draws from it, and writes every change back at once through prefs.editChoice or prefs.editStyle,
 * mostly via saveBackgroundPage and saveMessagesOut, which rebuild the light or dark look. Reading
 * LocalPrefsVersion ties a page to those edits so it recomposes with fresh values. Colour editing
 * funnels into ColorSheet, which keeps hue, saturation, brightness and a hex text in step;
 * ColorsField and TokenColorSheet open it and turn the pick into a list edit or a token override.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.chat.LocalChatViewport
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.GlassZones
import com.zenmerex.app.ui.LocalBubbleGlass
import com.zenmerex.app.ui.LocalGlass
import com.zenmerex.app.ui.LocalGlassState
import com.zenmerex.app.ui.LocalGlassZones
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.ChatStyle
import com.zenmerex.app.ui.theme.GradientDirection
import com.zenmerex.app.ui.theme.ThemeStyle
import com.zenmerex.app.ui.theme.Wallpaper
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.outInk
import com.zenmerex.app.ui.theme.argb
import dev.chrisbanes.haze.rememberHazeState
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Icon
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.theme.Patterns
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.theme.LocalAppTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.theme.TokenKey
import com.zenmerex.app.ui.theme.userBubbleInk
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import com.zenmerex.app.ui.chat.outgoingFill
import com.zenmerex.app.ui.GlassKind
import com.zenmerex.app.ui.GlassMode
import com.zenmerex.app.ui.glassSurface
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.zenmerex.app.ui.chat.ChatWallpaper
import com.zenmerex.app.ui.glassSource
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.ui.GlassZone
import com.zenmerex.app.ui.glassBar
import androidx.compose.material.icons.outlined.Colorize
import com.zenmerex.app.ui.GlassAppearance
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.luminance
import com.zenmerex.app.ui.FieldBlock
import com.zenmerex.app.ui.SliderRow
import androidx.compose.material.icons.outlined.Image
import androidx.compose.ui.graphics.lerp
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.theme.ThemeChoice
import androidx.compose.material.icons.outlined.FormatColorText
import androidx.compose.material.icons.outlined.Forum
import com.zenmerex.app.ui.SwitchRow
import androidx.compose.material.icons.outlined.Add
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.theme.get

/** Виды фона и их подписи. */
private val KINDS = listOf(
    Wallpaper.Kind.Plain to "Нет",
    Wallpaper.Kind.Color to "Цвет",
    Wallpaper.Kind.Gradient to "Градиент",
    Wallpaper.Kind.Pattern to "Узор",
    Wallpaper.Kind.Image to "Фото",
)

/** Палитра цвета фона: сначала светлые тона, затем тёмные. */
private val BACK_COLORS =
    listOf(
        0xFFF2EFF7,
        0xFFE3F3EE,
        0xFFFDF1E6,
        0xFFE6F0FB,
        0xFFF7E6EC,
        0xFFEDEDED,
        0xFF1B1A1E,
        0xFF0E1621,
        0xFF13261F,
        0xFF2A1E33,
        0xFF3A2A1E,
        0xFF000000,
    )

/**
 * Turns a 0..1 fraction into a rounded percent label with a space before the sign, e.g. 0.456 →
 * 45.6 → 46 → "46 %". The input is not clamped, so 1.2 gives "120 %".
 */
fun percent(v: Float): String = "${(v * 100).roundToInt()} %"

/**
 * Живое превью чата в выбранном облике: стекло, стиль чата и вьюпорт
 * передаются сцене через CompositionLocal.
 *
 * @param ink цвет текста исходящих; если null, он подбирается по цветам исходящих облаков.
 * @param glass если false, плашки и облака рисуются без стекла.
 */
@Composable
fun ChatExample(
    look: ChatLook,
    direction: GradientDirection,
    tokens: AppTokens?,
    style: ThemeStyle,
    modifier: Modifier = Modifier,
    ink: Color? = null,
    height: Dp = 210.dp,
    shape: Shape = RoundedCornerShape(26.dp),
    glass: Boolean = true,
) {
    // Each preview has its own haze state, handed to children through LocalGlassState.
    val hazeState = rememberHazeState()
    // One viewport state, remembered across recompositions, is shared by LocalChatViewport and the
    // scene, so both see the same value. It starts as Rect.Zero.
    val viewport = remember { mutableStateOf(Rect.Zero) }
    // Без стекла плашки и облака получают настройки по умолчанию.
    val bars = if (glass) style.glass else GlassPrefs()
    val bubbleGlass = if (glass) style.bubbleGlass else GlassPrefs()
    val agentBubbles = style.agentBubbles
    // With agent bubbles off the fill is transparent, so AgentBubble draws no visible backing and
    // the answer sits on the wallpaper; its ink then falls back to the plain text token instead of
    // the bubble text token. Missing tokens fall back to the Material colour scheme.
    val agentFillCol = if (agentBubbles) tokens?.agentBubble ?: MaterialTheme.colorScheme.surfaceContainer else Color.Transparent
    val agentInkCol = if (agentBubbles) tokens?.agentBubbleText ?: MaterialTheme.colorScheme.onSurface else tokens?.text ?: MaterialTheme.colorScheme.onSurface
    // Цвет текста исходящих подбирается по цветам их облаков.
    val myInkCol = ink ?: Color(outInk(look.outColors, (tokens?.bubbleText ?: MaterialTheme.colorScheme.onSurface).argb()))
    // The six locals are provided only around this preview, so the glass, zones and chat style
    // chosen here apply to the sample scene alone; with glass off the zones also go back to
    // GlassZones() defaults.
    CompositionLocalProvider(
        LocalGlass provides bars,
        LocalBubbleGlass provides bubbleGlass,
        LocalGlassZones provides if (glass) style.glassZones else GlassZones(),
        LocalGlassState provides hazeState,
        LocalChatStyle provides ChatStyle(look, direction),
        LocalChatViewport provides viewport,
    ) {
        // The outer Box fixes the preview height and clips to the shape; the content inside
        // repeats the same height and clip, so both layers share the rounded outline.
        Box(
            modifier = modifier
                .height(height)
                .fillMaxWidth()
                .clipToBounds()
                .clip(shape),
        ) {
            chatExampleGlass(
                height = height,
                shape = shape,
                look = look,
                tokens = tokens,
                viewport = viewport,
                agentBubbles = agentBubbles,
                bubbleGlass = bubbleGlass,
                agentFill = agentFillCol,
                agentInk = agentInkCol,
                myInk = myInkCol,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

// A single chat message: the text, followed on the same row by a small
// timestamp label aligned to the bottom edge.

@Composable
private fun Message(text: String, ink: Color, modifier: Modifier) {
    // The text is weighted with fill = false, so it takes only the width it needs but wraps before
    // it can push the timestamp out of the row; bottom alignment keeps the time beside the last
    // text line.
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        AppText(
            text, color = ink, modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp, lineHeight = 18.sp),
        )
        // The timestamp is a fixed label drawn in the message ink at 60 % alpha.
        AppText(
            "9:41", color = ink.copy(alpha = 0.60f),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

/**
 * Background page of the chat look settings: the wallpaper kind selector and the content
 * for the selected kind.
 */
@Composable
internal fun ColumnScope.BackgroundPage(prefs: AppPrefs, dark: Boolean, onSub: (AppearanceSub) -> Unit) {
    // The value is not used; reading it ties this composable to the prefs version, so it
    // recomposes after each edit and then reads the fresh choice below.
    LocalPrefsVersion.current
    // error holds the message shown in the Notice: saveBackgroundPage clears it and
    // onWallpaperPicked sets it when no image came back. ownColor decides whether the custom
    // background colour sheet is composed.
    val error = remember { mutableStateOf<String?>(null) }
    val ownColor = remember { mutableStateOf(false) }
    val c = prefs.themeChoice()
    val w = c.look(dark).wallpaper
    val tokens = c.tokens(dark)
    // The picker callback gets the uri, or null on failure, and saves it into the wallpaper w as
    // it stood when this composition ran.
    val pickImage = rememberWallpaperPicker { p -> onWallpaperPicked(w, error, prefs, dark, p) }
    error.value?.let { Notice(it, isError = true) }

    val kind = w.kind
    // Selecting a kind saves right away; the page then recomposes with the new w.kind and the when
    // below switches the section that is shown.
    SegmentedControl(
        items = KINDS, selected = kind, modifier = Modifier.padding(top = 12.dp),
        onSelect = { new -> onKindSelected(w, dark, pickImage, prefs, error, new) },
    )

    when (w.kind) {
        Wallpaper.Kind.Plain -> {}
        Wallpaper.Kind.Color -> Group { colorSection(w, prefs, dark, error, ownColor) }
        Wallpaper.Kind.Gradient -> Group { colorsField(w, tokens, prefs, dark, error) }
        // The Image branch adds, under its group, a hint row with a phone icon telling that the
        // picture stays on this device.
        Wallpaper.Kind.Image -> {
            Group {
                backgroundPageContent(pickImage, w, prefs, dark, error)
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Smartphone, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Hint("Картинка хранится только на этом устройстве", Modifier.padding(start = 6.dp))
            }
        }
        Wallpaper.Kind.Pattern -> {
            // The current pattern first, then the others, limited to six previews
            val feature = Patterns.all.filter { it.id == w.pattern }
            // Example: with eight patterns and the current one fifth in the list, shown is that
            // pattern followed by the first five others; if w.pattern matches no id, feature is
            // empty and the first six are shown in list order.
            val shown = (feature + Patterns.all.filterNot { it.id == w.pattern }).take(6)
            // The group action shows the total pattern count and opens the full patterns page
            // through onSub.
            Group(
                title = "Узор",
                action = "Все ${Patterns.all.size}",
                onAction = { onSub(AppearanceSub.Patterns) },
            ) {
                patternSection(shown, w, tokens, prefs, dark, error)
            }
            Group {
                // Colours, back, intensity and detail of the pattern are edited here; every
                // control writes a copy of w through saveBackgroundPage.
                PatternOptionsGroupContent(dark, w, prefs, tokens, error)
            }
        }
    }

    // The sheet is composed only while ownColor is true; both dismiss and pick set it back to
    // false, which removes the sheet again.
    if (ownColor.value) {
        // The sheet starts from the first stored colour, or the theme background when the list is
        // empty. The pick handler is remembered with w, prefs, error and dark as keys, so it is
        // rebuilt whenever the wallpaper it copies changes.
        ColorSheet(
            title = "Цвет фона",
            initial = w.colors.firstOrNull()?.let { Color(it) } ?: tokens.bg,
            onDismiss = remember { { ownColor.value = false } },
            onPick = remember(w, prefs, error, dark) { { col ->
                saveBackgroundPage(prefs, error, dark, w.copy(Wallpaper.Kind.Color, listOf(argb(col))))
                ownColor.value = false
            } },
        )
    }
}


// Turns a wallpaper into a Pattern wallpaper with the given pattern id, keeping its
// colours (or falling back to defaults) and intensity when it already is one.
private fun patterned(w: Wallpaper, id: String, dark: Boolean): Wallpaper =
    w.copy(
        kind = Wallpaper.Kind.Pattern,
        colors = if (w.kind == Wallpaper.Kind.Pattern) w.colors else w.colors.ifEmpty {
            // When the wallpaper is not a pattern yet, its own colours are kept if it has any;
            // only an empty list takes the built-in dark or light defaults. Intensity starts at
            // 0.5 on the dark look and 0.4 on the light one, while an existing pattern keeps its
            // own.
            if (dark) listOf(0xFF4A78C8, 0xFF6A58C0) else listOf(0xFFDBDDBB, 0xFF6BA587, 0xFFD5D88D, 0xFF88B884)
        },
        pattern = id,
        intensity = if (w.kind == Wallpaper.Kind.Pattern) w.intensity else if (dark) .5f else .4f,
    )

/**
 * Full pattern page: all patterns in four columns, which makes PatternGrid draw square tiles.
 */
@Composable fun ColumnScope.PatternsPage(prefs: AppPrefs, dark: Boolean) {
        // Read so the page recomposes when the prefs change.
        LocalPrefsVersion.current
        val choice = prefs.themeChoice()
        val w0 = choice.look(dark).wallpaper
        // Patterns are previewed on a Pattern wallpaper, so any other kind is converted first.
        val w = if (w0.kind == Wallpaper.Kind.Pattern) w0
                else patterned(w0, w0.pattern ?: "doodles", dark)
        // A pick goes through patternsPagePick, which reads the look again inside the edit instead
        // of using w, so the conversion above is redone on the stored wallpaper.
        PatternGrid(
            list = Patterns.all, w = w, tokens = choice.tokens(dark), columns = 4,
            modifier = Modifier.padding(top = 12.dp),
            onPick = { patternsPagePick(prefs, dark, it) },
        )
}

/**
 * Grid of pattern tiles, [columns] per row; tapping a tile passes its id to [onPick].
 */
@Composable
private fun PatternGrid(
    list: List<Patterns.Pattern>,
    w: Wallpaper,
    tokens: AppTokens,
    columns: Int,
    modifier: Modifier = Modifier,
    onPick: (String) -> Unit,
) {
    // Each tile takes an equal weight in its row, so all tiles in every row have the same width.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows come from chunking by columns. Example: seven patterns with three columns give rows
        // of 3, 3 and 1, and the last row then gets two weighted spacers.
        list.chunked(columns).forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A tile is selected when its id equals the wallpaper's pattern; selection adds a
                // primary border, a semibold title in onSurface and the selected semantics flag.
                chunk.forEach { p ->
                    val on = p.id == w.pattern
                    val shape = RoundedCornerShape(18.dp)
                    Column(
                        modifier =
                            Modifier
                                .weight(1f)
                                .clip(shape)
                                .clickable(onClickLabel = p.title) { onPick(p.id) }
                                .semantics {
                                    contentDescription = p.title
                                    selected = on
                                },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Four or more columns give square previews; fewer give a frame 1.33 times
                        // wider than tall, as in the three-column grid on the background page.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(if (columns > 3) 1f else 1.33f)
                                    .clip(shape)
                                    .then(
                                        if (on) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, shape)
                                        else Modifier
                                    ),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The preview is drawn with the given tokens provided locally, so the
                            // pattern appears in the colours of the look being edited.
                            CompositionLocalProvider(LocalAppTokens provides tokens) {
                                patternPreview(w, p)
                            }
                        }
                        AppText(
                            p.title,
                            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                            color = if (on) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Empty cells so tiles keep same width on the last row.
                repeat(columns - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Round swatch grid for a list of ARGB values; the swatch equal to now is ringed, and a tap passes
 * the raw value to onPick. With the eighteen entries of SHEET_COLORS it lays out three full rows
 * of six.
 */
@Composable
private fun ColorGrid(
    colors: List<Long>,
    now: Long?,
    onPick: (Long) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 6 swatches per row. Each cell is weighted 1f so every swatch gets a
        // fixed slot; aspectRatio(1f) keeps them round.
        colors.chunked(6).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null now marks nothing, and a value that equals no swatch, such as a
                // hand-picked colour, also leaves every swatch unmarked.
                row.forEach { c ->
                    val on = now != null && c == now
                    val hex = hex(Color(c))
                    // When selected, the border goes on the outer box and its 5 dp padding shrinks
                    // the inner circle, leaving a gap between the ring and the colour.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .then(
                                if (on) Modifier.border(2.5.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier,
                            )
                            .clickable(onClickLabel = hex) { onPick(c) }
                            .semantics(mergeDescendants = false) {
                                // The hex string serves as both click label and content
                                // description, so the colour is announced by its code.
                                contentDescription = hex
                                selected = on
                            }
                            .padding(if (on) 5.dp else 0.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The inner circle is filled with the colour and outlined in 12 %
                        // onSurface, so a swatch close to the sheet's own colour still shows an
                        // edge.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .clip(CircleShape)
                                .background(Color(c))
                                .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), CircleShape),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Messages page: outgoing bubble mode and colours, agent bubble settings, and the token colour
 * sheet for whichever row was tapped.
 */
@Composable
fun ColumnScope.MessagesPage(prefs: AppPrefs, dark: Boolean) {
    LocalPrefsVersion.current
    val choice = prefs.themeChoice()
    val tokens = choice.tokens(dark)
    val look = choice.look(dark)
    // Token whose colour sheet is open; null while no sheet is shown.
    val pickState = remember { mutableStateOf<TokenKey?>(null) }
    var pick by pickState
    // Own-message colour style: 0 = theme colours, 1 = solid colour, 2 = gradient.
    val outMode = if (look.outColors.size >= 2) 2 else if (look.outColors.size == 1) 1 else 0
    // changed lists the tokens overridden on this look; the rows use it to show whether a colour
    // comes from the theme or from the user.
    val changed = changed(choice, dark)
    // Selecting a mode rewrites outColors through applyBubbleMode; outMode is always derived from
    // the stored list size and never kept on its own.
    SegmentedControl(
        listOf(0 to "Как в теме", 1 to "Свой цвет", 2 to "Градиент"),
        outMode, Modifier.padding(top = 12.dp),
    ) { m -> applyBubbleMode(look, tokens, prefs, dark, m) }
    Group { OutgoingBubbleSection(outMode, look, tokens, prefs, dark, changed, choice, pickState) }
    Group { AgentBubblesSection(prefs, changed, tokens, pickState) }
    // Returns from the composable while no token is picked, so the sheets below are composed only
    // after a row sets pickState.
    val picked = pick ?: return
    // For the bubble text the sheet starts from the ink actually in use, offers the theme's own
    // ink as the reset colour, and previews on the first outgoing colour when one is set.
    if (picked == TokenKey.BubbleText) {
        // The same choice without the text override, to show the ink the theme would pick itself.
        val dropped = choice.copy(overrides = choice.overrides - picked)
        TokenColorSheet(
            prefs, choice, tokens, picked, dark,
            userBubbleInk(choice, dark, tokens),
            userBubbleInk(dropped, dark, dropped.tokens(dark)),
            "Подбирать самому",
            look.outColors.firstOrNull()?.let { tokens.copy(bubble = Color(it)) } ?: tokens,
        ) { pick = null }
    } else {
        // Other tokens use the sheet defaults: the current colour from tokens, no reset colour and
        // the theme reset label.
        TokenColorSheet(prefs, choice, tokens, picked, dark) { pick = null }
    }
}

private fun readOwnColor(ownColor: MutableState<Boolean>): Boolean =
    ownColor.value

/**
 * Setting the flag composes the custom background colour sheet in BackgroundPage on the next
 * recomposition.
 */
private fun writeOwnColor(ownColor: MutableState<Boolean>, value: Boolean) {
    ownColor.value = value
}

/** Clears the shown error and stores [n] as the background for the [dark] or light theme. */
private fun saveBackgroundPage(
    prefs: AppPrefs,
    error: MutableState<String?>,
    dark: Boolean,
    n: Wallpaper,
) {
    // The error is cleared before the edit, so a successful save also hides a message left by a
    // failed image pick.
    setBackgroundError(error, null)
    // The edit replaces only the wallpaper of the look named by dark; the other look is left as
    // stored.
    prefs.editChoice { c -> withWallpaper(dark, n, c) }
}

private fun readPick(pick: MutableState<TokenKey>): TokenKey =
    pick.value

/**
 * Setting a key makes MessagesPage compose the colour sheet for that token on its next
 * recomposition.
 */
private fun selectToken(pick: MutableState<TokenKey?>, key: TokenKey) {
    pick.value = key
}

private fun saveMessagesOut(
    prefs: AppPrefs,
    dark: Boolean,
    list: List<Long>,
) {
    // The list replaces outColors of the dark or light look; its size then decides the mode
    // MessagesPage shows: empty, one colour, or two and more.
    prefs.editChoice { c -> withMessages(dark, list, c) }
}

private fun chatExampleViewport(
    viewport: MutableState<Rect>,
    coordinates: LayoutCoordinates,
) {
    // The window bounds are written whenever the preview's global position is reported, so the
    // shared viewport follows the preview, for instance while the settings list scrolls.
    viewport.value = coordinates.boundsInWindow()
}

private fun chatExampleSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Пример чата"
}

@Composable
private fun chatExampleWallpaper(look: ChatLook, box: BoxScope) {
    // The wallpaper fills the preview box and is marked as a glass source with 0f as its argument,
    // below the message column, which is a source too.
    ChatWallpaper(
        look.wallpaper,
        with(box) { Modifier.matchParentSize() }.glassSource(0f),
    )
}

// Lays out the chat preview: the sample conversation, the header bar on top of it
// and, when the preview is tall enough, the input field at the bottom.
@Composable
private fun ChatExampleContent(
  modifier: Modifier,
  height: Dp,
  shape: Shape,
  agentBubbles: Boolean,
  bubbleGlass: GlassPrefs?,
  agentFill: Color,
  agentInk: Color,
  myInk: Color,
  viewport: MutableState<Rect>,
  tokens: AppTokens?,
  look: ChatLook,
) {
  // The outer Box records its window bounds into viewport and merges its children's semantics into
  // one node.
  Box(
    modifier =
      modifier
        .fillMaxWidth()
        .height(height)
        .clip(shape)
        .onGloballyPositioned { chatExampleViewport(viewport, it) }
        .semantics(mergeDescendants = true) {},
  ) {
    // Layers are drawn in declaration order: wallpaper and messages first, then the header, then
    // the optional input field, so the later glass layers lie over the sources declared before
    // them.
    Box(modifier = Modifier.matchParentSize()) {
      CompositionLocalProvider(LocalAppTokens provides tokens) {
        // chatExampleWallpaper takes the BoxScope as a parameter because matchParentSize is only
        // available in that scope.
        chatExampleWallpaper(look, this)
      }
      Column(
        modifier =
          Modifier
            .fillMaxSize()
            .glassSource()
            .padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Отступ под шапку, которая лежит поверх колонки.
        Spacer(Modifier.height(58.dp))
        // The date pill is centred and has its own 22 % black backing and white text, independent
        // of the theme tokens.
        AppText(
          text = "Сегодня",
          color = Color.White,
          style = MaterialTheme.typography.labelSmall,
          fontWeight = FontWeight.SemiBold,
          modifier =
            Modifier
              .align(Alignment.CenterHorizontally)
              .clip(CircleShape)
              .background(Color.Black.copy(alpha = 0.22f))
              .padding(horizontal = 9.dp, vertical = 2.dp),
        )
        // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart, so agent bubbles get
        // a small bottom-start corner and own bubbles a small bottom-end corner.
        val agentShape = RoundedCornerShape(16.dp, 16.dp, 16.dp, 5.dp)
        val outShape = RoundedCornerShape(16.dp, 16.dp, 5.dp, 16.dp)
        AgentBubble(
          agentBubbles = agentBubbles,
          bubbleGlass = bubbleGlass,
          agentFill = agentFill,
          shape = agentShape,
          ink = agentInk,
          text = "Доброе утро! Напомнить про встречу в 15:00?",
        )
        // Own bubbles are filled from tokens.bubble; their ink is the one ChatExample chose.
        MyBubble(tokens = tokens, shape = outShape, ink = myInk, text = "Да, за час 🙏")
        AgentBubble(
          agentBubbles = agentBubbles,
          bubbleGlass = bubbleGlass,
          agentFill = agentFill,
          shape = agentShape,
          ink = agentInk,
          text = "Хорошо, напомню в 14:00. И купить лампочки — тоже сегодня?",
        )
        MyBubble(tokens = tokens, shape = outShape, ink = myInk, text = "Ага, спасибо!")
      }
    }
    // Шапка превью поверх пузырей.
    Box(modifier = Modifier.fillMaxWidth()) {
      // The header backing matches the size its Row measures and draws the glass bar over the
      // background colour.
      Box(
        modifier =
          Modifier.matchParentSize().glassBar(
            color = MaterialTheme.colorScheme.background,
          ),
      )
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(18.dp))
        // The avatar circle falls back to secondaryContainer when no tokens are given.
        Box(
          Modifier.padding(start = 12.dp).size(30.dp).clip(CircleShape)
            .background(tokens?.accentSoft ?: MaterialTheme.colorScheme.secondaryContainer),
          Alignment.Center,
        ) {
          Icon(
            Icons.Outlined.AutoAwesome,
            null,
            Modifier.size(17.dp),
            tint = MaterialTheme.colorScheme.primary,
          )
        }
        Column(Modifier.padding(start = 9.dp)) {
          AppText(
            "Ассистент",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
          )
          AppText(
            "в сети",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
          )
        }
      }
    }
    // Поле ввода показывается только в высоком превью.
    if (height >= 300.dp) {
      // With ChatExample's default height of 210 dp this row is left out; it appears from 300 dp,
      // pinned to the bottom centre with an 8 dp margin.
      Row(
        Modifier.align(Alignment.BottomCenter)
          .padding(8.dp)
          .fillMaxWidth()
          .height(40.dp)
          .glassSurface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
            zone = GlassZone.Fields,
          )
          .padding(start = 14.dp, end = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The placeholder text is weighted so the mic button keeps its 30 dp at the end of the
        // row.
        AppText(
          "Сообщение",
          Modifier.weight(1f),
          MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium,
          maxLines = 1,
        )
        // The mic button is a fixed primary circle with an onPrimary icon.
        Box(
          Modifier.size(30.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
          Alignment.Center,
        ) {
          Icon(
            Icons.Outlined.Mic,
            null,
            Modifier.size(17.dp),
            MaterialTheme.colorScheme.onPrimary,
          )
        }
      }
    }
  }
}

@Composable
private fun ColumnScope.MyBubble(
  tokens: AppTokens?,
  shape: RoundedCornerShape,
  ink: Color,
  text: String,
) {
  // The fill falls back to secondaryContainer without tokens, and the bubble is aligned to the end
  // of the column.
  val fill = tokens?.bubble ?: MaterialTheme.colorScheme.secondaryContainer
  Box(
    Modifier
      .align(Alignment.End)
      .clip(shape)
      .background(fill)
      .padding(horizontal = 10.dp, vertical = 7.dp)
      .fillMaxWidth(0.9f),
  ) {
    AppText(
      text,
      color = ink,
      fontWeight = null,
      style = MaterialTheme.typography.bodyMedium,
      maxLines = 4,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

@Composable
private fun AgentBubble(
  agentBubbles: Boolean,
  bubbleGlass: GlassPrefs?,
  agentFill: Color,
  shape: RoundedCornerShape,
  ink: Color,
  text: String,
) {
  // Three cases: bubbles on with glass prefs draw a glass surface in the agent fill, bubbles on
  // without prefs draw a plain clipped fill, and bubbles off also draw a plain fill, which
  // ChatExample makes transparent.
  val agentMod =
    if (agentBubbles) {
      if (bubbleGlass != null) {
        Modifier.glassSurface(
          shape = shape,
          color = agentFill,
          glass = bubbleGlass,
        )
      } else {
        Modifier.clip(shape).background(agentFill)
      }
    } else {
      Modifier.clip(shape).background(agentFill)
    }
  // fillMaxWidth(0.9f) comes before the backing, so the backing spans 90 % of the column width
  // whatever the text length.
  Box(
    Modifier
      .fillMaxWidth(0.9f)
      .then(agentMod)
      .padding(horizontal = 10.dp, vertical = 7.dp),
  ) {
    AppText(
      text,
      color = ink,
      fontWeight = null,
      style = MaterialTheme.typography.bodyMedium,
      maxLines = 4,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

/** Живой пример чата, обёрнутый в стекло светлой или тёмной темы. */
@Composable
private fun chatExampleGlass(
    tokens: AppTokens?, modifier: Modifier, height: Dp, shape: Shape,
    viewport: MutableState<Rect>, look: ChatLook, agentBubbles: Boolean, bubbleGlass: GlassPrefs,
    agentFill: Color, agentInk: Color, myInk: Color
) {
    // The glass appearance follows tokens.dark and gets false when no tokens are given.
    GlassAppearance(tokens?.dark ?: false) {
        ChatExampleContent(
            modifier, height, shape, agentBubbles, bubbleGlass,
            agentFill, agentInk, myInk, viewport, tokens, look
        )
    }
}

// ─── Страница обоев ────────────────────────────────────────────


private fun onWallpaperPicked(
    original: Wallpaper, error: MutableState<String?>, prefs: AppPrefs,
    dark: Boolean, uri: String?
) {
    // A null uri sets the error and saves nothing; otherwise the wallpaper switches to Image with
    // the new uri and keeps its other fields, such as dim and blur.
    if (uri == null) setBackgroundError(error, "Не удалось открыть картинку")
    else saveBackgroundPage(prefs, error, dark, original.copy(kind = Wallpaper.Kind.Image, image = uri))
}

private fun onKindSelected(
    original: Wallpaper, dark: Boolean, launchImagePick: () -> Unit,
    prefs: AppPrefs, error: MutableState<String?>, kind: Wallpaper.Kind
) {
    // Each branch starts from the current wallpaper, so fields that belong to other kinds survive
    // the switch and come back when the user returns to that kind.
    when (kind) {
        Wallpaper.Kind.Plain -> saveBackgroundPage(prefs, error, dark, original.copy(kind = kind))
        // Color keeps at most the first existing colour, and an empty list takes a dark or light
        // default. Example: a three-colour gradient switched to Color keeps only its first colour.
        Wallpaper.Kind.Color -> saveBackgroundPage(
            prefs, error, dark, original.copy(
                kind = kind,
                colors = original.colors.take(1).ifEmpty { listOf(if (dark) 0xFF0F0F10 else 0xFFD8E4F3) })
        )

        // Gradient needs at least two colours: a list of two or more is kept as it is, while one
        // or none is replaced by the dark or light default list, not extended.
        Wallpaper.Kind.Gradient -> saveBackgroundPage(
            prefs, error, dark, original.copy(
                kind = kind,
                colors = original.colors.takeIf { it.size >= 2 } ?: (if (dark)
                    listOf(0xFF1C1F33, 0xFF3A2A4A)
                else
                    listOf(0xFFDBDDBB, 0xFF6BA587, 0xFFD5D88D, 0xFF88B884)))
        )

        // Pattern goes through patterned, with the stored pattern id or "doodles" when none was
        // set.
        Wallpaper.Kind.Pattern -> saveBackgroundPage(
            prefs, error, dark,
            patterned(original, original.pattern ?: "doodles", dark)
        )

        // Without a saved image this only opens the picker and saves nothing. Saving then happens
        // in onWallpaperPicked once a uri arrives.
        Wallpaper.Kind.Image ->
            if (original.image == null) launchImagePick()
            else saveBackgroundPage(prefs, error, dark, original.copy(kind = kind))
    }
}

/**
 * These three handlers each save a copy of the wallpaper with one field replaced and its kind left
 * unchanged; a plain colour pick stores a one-item list.
 */
private fun onPlainColorPicked(
    original: Wallpaper, prefs: AppPrefs, error: MutableState<String?>,
    dark: Boolean, c: Long
) = saveBackgroundPage(prefs, error, dark, original.copy(colors = listOf(c)))

private fun onColorsPicked(
    original: Wallpaper, prefs: AppPrefs, error: MutableState<String?>,
    dark: Boolean, colors: List<Long>
) = saveBackgroundPage(prefs, error, dark, original.copy(colors = colors))

private fun onPatternPicked(
    original: Wallpaper, prefs: AppPrefs, error: MutableState<String?>,
    dark: Boolean, id: String
) = saveBackgroundPage(prefs, error, dark, original.copy(pattern = id))

/**
 * Three columns here, so tiles use the 1.33 ratio. The handler is remembered per prefs, dark and
 * wallpaper; error is the same remembered state on every recomposition of BackgroundPage.
 */
@Composable
private fun ColumnScope.patternSection(
    shown: List<Patterns.Pattern>, original: Wallpaper, tokens: AppTokens,
    prefs: AppPrefs, dark: Boolean, error: MutableState<String?>
) {
    PatternGrid(shown, original, tokens, 3, onPick = remember(prefs, dark, original) {
        { id: String -> onPatternPicked(original, prefs, error, dark, id) }
    })
}

@Composable
private fun ColumnScope.colorSection(
    original: Wallpaper, prefs: AppPrefs, dark: Boolean,
    error: MutableState<String?>, own: MutableState<Boolean>
) {
    // now is the first stored colour; it is both the ringed swatch and the hex value on the custom
    // colour row, and null leaves both empty.
    val now = original.colors.firstOrNull()
    ColorGrid(BACK_COLORS, now, remember(prefs, dark, original) {
        { c: Long -> onPlainColorPicked(original, prefs, error, dark, c) }
    })
    NavRow(
        "Свой цвет",
        icon = Icons.Outlined.Colorize,
        value = now?.let { hex(Color(it)) },
        hue = Hue.Violet,
        onClick = remember { { writeOwnColor(own, true) } }
    )
}

@Composable
private fun ColumnScope.colorsField(
    original: Wallpaper, tokens: AppTokens, prefs: AppPrefs, dark: Boolean,
    error: MutableState<String?>
) {
    // The gradient field allows two to four colours, its label shows the current count out of 4,
    // and new colours start from the accent.
    ColorsField(
        "Цвета · ${original.colors.size} из 4", original.colors, 2, 4, tokens.accent, "Цвет фона",
        remember(prefs, dark, original) {
            { colors: List<Long> -> onColorsPicked(original, prefs, error, dark, colors) }
        }
    )
}

/**
 * Настройки фона чата.
 */
@Composable
private fun PatternOptionsGroupContent(
    dark: Boolean, w: Wallpaper, prefs: AppPrefs, tokens: AppTokens, error: MutableState<String?>,
) {
    // backMode follows the same rule as outMode on the messages page: an empty back list is 0, one
    // colour is 1, two or more is 2.
    val backMode = if (w.back.size >= 2) 2 else if (w.back.size == 1) 1 else 0
            // The color under the pattern can only be chosen on the dark look.
            if (dark) {
                FieldBlock(label = "Фон под узором") {
                    // Choosing a mode rebuilds back: 0 clears it, 1 keeps the first colour or a
                    // default, 2 keeps a list of two or more or puts in a default pair.
                    SegmentedControl(
                        items = listOf(0 to "Чёрный", 1 to "Цвет", 2 to "Градиент"),
                        selected = backMode,
                        onSelect = { m ->
                            val back = when (m) {
                                0 -> emptyList()
                                1 -> listOf(w.back.firstOrNull() ?: 0xFF1B2433L)
                                else -> w.back.takeIf { it.size >= 2 } ?: listOf(0xFF1C1F33L, 0xFF3A2A4AL)
                            }
                            saveBackgroundPage(prefs, error, dark, w.copy(back = back))
                        },
                    )
                }
                // Mode 1 locks the field to exactly one colour; mode 2 allows two to four, so the
                // removal action appears only while three or four remain.
                if (backMode > 0) {
                    ColorsField(
                        label = if (backMode == 1) "Цвет под узором" else "Цвета под узором",
                        colors = w.back,
                        min = if (backMode == 1) 1 else 2,
                        max = if (backMode == 1) 1 else 4,
                        defaultSeed = Color(0xFF1B2433),
                        addLabel = "Фон под узором",
                        onColors = { saveBackgroundPage(prefs, error, dark, w.copy(back = it)) },
                    )
                }
            }
            // On the dark look these are labelled as line colours, on the light look as the
            // colours under the pattern; both write w.colors, one to four of them.
            ColorsField(
                label = if (dark) "Цвета линий" else "Цвета под узором",
                colors = w.colors,
                min = 1,
                max = 4,
                defaultSeed = tokens.accent,
                addLabel = if (dark) "Цвет линий" else "Цвет под узором",
                onColors = { saveBackgroundPage(prefs, error, dark, w.copy(colors = it)) },
            )
            // Intensity cannot go below 0.1; the label formats the percentage with no decimals,
            // e.g. 0.5 → "50%".
            SliderRow("Интенсивность", w.intensity, 0.1f..1f, { v: Float -> "%.0f%%".format(v * 100) },
                enabled = true,
                onChange = { saveBackgroundPage(prefs, error, dark, w.copy(intensity = it)) })
            // This slider writes the blur field of the wallpaper over the full 0..1 range.
            SliderRow("Детализация", w.blur, 0f..1f, { v: Float -> "%.0f%%".format(v * 100) },
                onChange = { saveBackgroundPage(prefs, error, dark, w.copy(blur = it)) })
}

// ─── Страница: Фон ───────────────────────────────────────────────────────────
// Группа картинки: выбор другой картинки, затемнение и размытие.
@Composable
private fun ColumnScope.backgroundPageContent(
    pickImage: () -> Unit,
    w: Wallpaper,
    prefs: AppPrefs,
    dark: Boolean,
    errorState: MutableState<String?>,
) {
    // Picking another image reuses the launcher from BackgroundPage, so the result goes through
    // onWallpaperPicked like the first pick.
    ActionRow(
        "Выбрать другую картинку…",
        Icons.Outlined.Image,
        onClick = { pickImage() },
    )

    // Dim stops at 0.8 and blur at 1; both labels use percent, so the highest dim reads "80 %".
    SliderRow(
        "Затемнение",
        w.dim,
        0f..0.8f,
        ::percent,
        null,
        0,
        false,
        true,
        { v: Float -> onDimChange(w, prefs, errorState, dark, v) },
    )

    SliderRow(
        "Размытие",
        w.blur,
        0f..1f,
        ::percent,
        null,
        0,
        false,
        true,
        { v: Float -> onBlurChange(w, prefs, errorState, dark, v) },
    )
}

// ─── Страница: Узор ──────────────────────────────────────────────────────────
// Выбранный узор записывается в обои текущего вида (светлого или тёмного).
private fun patternsPagePick(prefs: AppPrefs, dark: Boolean, id: String) {
    // The look is read inside the edit lambda, so the pattern is applied to the stored wallpaper
    // of that look; a non-pattern wallpaper is converted by patterned and keeps its colours.
    prefs.editChoice {
        it.withLook(dark, it.look(dark).copy(wallpaper = patterned(it.look(dark).wallpaper, id, dark)))
    }
}

private fun SemanticsPropertyReceiver.patternSemantics(p: Patterns.Pattern, on: Boolean) {
    contentDescription = p.title
    selected = on
}

// Превью узора поверх текущих обоев, во весь размер ячейки.
@Composable
private fun BoxScope.patternPreview(w: Wallpaper, p: Patterns.Pattern) {
    // The cell shows the current wallpaper with only the pattern id swapped, so colours, intensity
    // and back match the current setting.
    ChatWallpaper(w.copy(pattern = p.id), Modifier.matchParentSize(), true)
}

private fun SemanticsPropertyReceiver.colorSemantics(hex: String, on: Boolean) {
    contentDescription = hex
    selected = on
}

// ─── Страница: Сообщения ─────────────────────────────────────────────────────
// Цвета исходящих пузырей по выбранному режиму.
private fun applyBubbleMode(look: ChatLook, tokens: AppTokens, prefs: AppPrefs, dark: Boolean, m: Int) {
    // Example: mode 1 with outColors [a, b] saves [a]; mode 2 with [a] drops it and saves two
    // accent blends, each 45 % of the way from the accent toward one fixed colour.
    val list = when (m) {
        // Пустой список цветов.
        0 -> emptyList()
        // Один цвет: первый из текущих или акцент темы.
        1 -> listOf(look.outColors.firstOrNull() ?: argb(tokens.accent))
        // Градиент: текущая пара или два оттенка, смешанных с акцентом.
        else -> look.outColors.takeIf { it.size >= 2 } ?: listOf(
            argb(lerp(tokens.accent, Color(0xFFE0607E), 0.45f)),
            argb(lerp(tokens.accent, Color(0xFF5B5BD6), 0.45f)),
        )
    }
    saveMessagesOut(prefs, dark, list)
}

private fun onOutColorsPicked(prefs: AppPrefs, dark: Boolean, it: List<Long>) {
    saveMessagesOut(prefs, dark, it)
}

// Переключатель направления градиента.
@Composable
private fun ColumnScope.directionBlock(choice: ThemeChoice, prefs: AppPrefs) {
    // The direction is written on the ThemeChoice with copy, not through withLook, so it is not
    // tied to the dark or light look being edited.
    SegmentedControl(
        GradientDirection.entries.map { it to it.title },
        choice.direction,
    ) { d: GradientDirection ->
        prefs.editChoice { it.copy(direction = d) }
    }
}

/** Исходящие пузыри: цвет(а), направление при outMode == 2 и цвет текста. */
@Composable
private fun ColumnScope.OutgoingBubbleSection(
    outMode: Int,
    look: ChatLook,
    tokens: AppTokens,
    prefs: AppPrefs,
    dark: Boolean,
    changed: Set<TokenKey>,
    choice: ThemeChoice,
    pick: MutableState<TokenKey?>,
) {
    if (outMode > 0) {
        // Mode 0 shows no colour field, only the text row. outMode doubles as the minimum: mode 1
        // holds exactly one colour, mode 2 needs two and allows up to four.
        ColorsField(
            if (outMode == 1) "Цвет" else "Цвета",
            look.outColors,
            outMode,
            if (outMode == 1) 1 else 4,
            tokens.accent,
            "Цвет сообщений",
            { saveMessagesOut(prefs, dark, it) },
        )
    }
    if (outMode == 2) {
        FieldBlock("Направление") { directionBlock(choice, prefs) }
    }
    // The action reads as own when BubbleText is overridden on this look and as automatic
    // otherwise; a tap opens the token sheet through pickState.
    NavRow("Цвет текста", icon = Icons.Outlined.FormatColorText,
        action = if (changed.contains(TokenKey.BubbleText)) "Свой" else "Сам",
        hue = Hue.Grey) { selectToken(pick, TokenKey.BubbleText) }
}

@Composable
private fun ColumnScope.AgentBubblesSection(
    prefs: AppPrefs,
    changed: Set<TokenKey>,
    tokens: AppTokens,
    pick: MutableState<TokenKey?>,
) {
    // The switch reads prefs.agentBubbles and writes the flag through editStyle rather than
    // through the theme choice edited elsewhere on this page.
    SwitchRow(
        "Ответы ассистента в пузырях", null,
        checked = prefs.agentBubbles, icon = Icons.Outlined.Forum, hue = Hue.Blue,
    ) { v -> prefs.editStyle { it.copy(agentBubbles = v) } }
    // Each row is marked changed only when its token is overridden on the current look, and shows
    // the current token colour as a 36 dp dot.
    NavRow("Пузырь ответов",
        action = if (changed.contains(TokenKey.AgentBubble)) "Изменён" else null,
        trailing = { ColorDot(tokens.agentBubble, 36) }) { selectToken(pick, TokenKey.AgentBubble) }
    NavRow("Текст в нём",
        action = if (changed.contains(TokenKey.AgentBubbleText)) "Изменён" else null,
        trailing = { ColorDot(tokens.agentBubbleText, 36) }) { selectToken(pick, TokenKey.AgentBubbleText) }
}

/** Обработчики изменений настроек стекла: каждый сохраняет копию с одним изменённым полем. */
private fun glassModeChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, mode: GlassMode) =
    save(g.copy(mode = mode))

private fun glassKindChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, kind: GlassKind) =
    save(g.copy(kind = kind))

/**
 * The slider shows transparency, so the stored opacity is its complement: a slider value of 0.3
 * saves opacity 0.7.
 */
private fun glassAlphaChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(opacity = 1f - value))

private fun glassBlurChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(frost = value))

/**
 * Rounds to a whole number with no unit, e.g. 47.6 → "48".
 */
private fun glassLabel(value: Float): String = value.roundToInt().toString()

/**
 * Stores the slider value in refraction, on the 0..96 scale of the edge-refraction slider.
 */
private fun glassRadiusChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(refraction = value))

private fun dispersionChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) {
    save(g.copy(dispersion = value))
}

@Composable
private fun ColumnScope.GlassControlsContent(g: GlassPrefs, save: (GlassPrefs) -> Unit, liquid: Boolean) {
    // В prefs лежит «opacity» (видимая плотность), а ползунок показывает
    // «прозрачность», поэтому отображаем инвертированное значение.
    val transparency = 1f - g.opacity

    SliderRow(
        title = "Прозрачность",
        value = transparency,
        range = 0f..1f,
        label = ::percent,
        enabled = true,
        onChange = { glassAlphaChanged(save, g, it) }
    )

    // frost is stored as shown, with no inversion.
    SliderRow(
        title = "Размытие",
        value = g.frost,
        range = 0f..1f,
        label = ::percent,
        enabled = true,
        onChange = { glassBlurChanged(save, g, it) }
    )

    // Ползунки преломления, бликов и радужной кромки показываются только
    // для liquid-стекла. refraction задаётся в диапазоне 0..96, остальные — 0..1.
    if (liquid) {
        // This slider gets its own label instead of percent because its value runs 0..96, not
        // as a 0..1 fraction.
        SliderRow(
            title = "Преломление по краям",
            value = g.refraction,
            range = 0f..96f,
            label = { glassLabel(it) },
            enabled = true,
            onChange = { glassRadiusChanged(save, g, it) }
        )

        // bend, highlights and dispersion all stay on 0..1 and use the percent label.
        SliderRow(
            title = "Сила преломления",
            value = g.bend,
            range = 0f..1f,
            label = ::percent,
            enabled = true,
            onChange = { bendChanged(save, g, it) }
        )

        SliderRow(
            title = "Блики",
            value = g.highlights,
            range = 0f..1f,
            label = ::percent,
            enabled = true,
            onChange = { highlightsChanged(save, g, it) }
        )

        SliderRow(
            title = "Радужная кромка",
            value = g.dispersion,
            range = 0f..1f,
            label = ::percent,
            enabled = true,
            onChange = { dispersionChanged(save, g, it) }
        )
    }
}

// Agent answer in the chat example; bubbles get a wider horizontal inset.
@Composable
private fun ChatExampleAnswer(text: String, agentInk: Long, agentBubbles: Boolean) {
    // agentInk arrives as a packed ARGB Long and becomes a Color here; the horizontal inset is 12
    // dp with bubbles and 2 dp without.
    val bubble = Modifier.padding(horizontal = if (agentBubbles) 12.dp else 2.dp, vertical = 7.dp)
    Message(text, Color(agentInk), bubble)
}

private fun withWallpaper(dark: Boolean, wallpaper: Wallpaper, choice: ThemeChoice): ThemeChoice {
    // Only the wallpaper is replaced in the selected look, and withLook puts that look back, so
    // every other look field is kept.
    return choice.withLook(dark, choice.look(dark).copy(wallpaper = wallpaper))
}

/**
 * Same as withWallpaper, but replaces the outgoing message colours at once.
 */
private fun withMessages(dark: Boolean, outColors: List<Long>, choice: ThemeChoice): ThemeChoice {
    return choice.withLook(dark, choice.look(dark).copy(outColors = outColors))
}

/** The colour as "#RRGGBB", with the alpha left out. */
private fun hex(c: Color): String = "#%06X".format(c.argb() and 0xFFFFFFL)

/** Reads "#RRGGBB" or "#AARRGGBB" (the "#" may be left out); null for anything else. */
private fun parseHex(text: String): Color? {
    // Whitespace and one leading "#" are dropped before parsing. Six digits get full alpha ORed in
    // and eight are taken as given. Examples: "1A2B3C" gives 0xFF1A2B3C, three digits give null,
    // and "zz1122" fails toLongOrNull and gives null.
    val t = text.trim().removePrefix("#")
    val v = t.toLongOrNull(16) ?: return null
    return when (t.length) {
        6 -> Color(0xFF000000L or v)
        8 -> Color(v)
        else -> null
    }
}

private fun setBackgroundError(error: MutableState<String?>, message: String?) {
    error.value = message
}

/** The tokens that [choice] overrides for the light or [dark] look. */
private fun changed(choice: ThemeChoice, dark: Boolean): Set<TokenKey> =
    choice.overrides.filterValues { (light, darkOwn) -> (if (dark) darkOwn else light) != null }.keys

/**
 * Dim and blur handlers each save a copy of the wallpaper with one slider value replaced.
 */
private fun onDimChange(w: Wallpaper, prefs: AppPrefs, error: MutableState<String?>, dark: Boolean, v: Float) =
    saveBackgroundPage(prefs, error, dark, w.copy(dim = v))

private fun onBlurChange(w: Wallpaper, prefs: AppPrefs, error: MutableState<String?>, dark: Boolean, v: Float) =
    saveBackgroundPage(prefs, error, dark, w.copy(blur = v))

private fun bendChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(bend = value))

private fun highlightsChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(highlights = value))

/** Sets (or with null clears) the [dark] or light side of the [key] override of the theme. */
private fun setOverride(prefs: AppPrefs, key: TokenKey, dark: Boolean, value: Long?) = prefs.editChoice { c ->
    val (light, darkOwn) = c.overrides[key] ?: (null to null)
    // Only the side named by dark is replaced and the other side is kept. Example: an existing (L,
    // null) with dark and a value V gives (L, V); clearing the dark side of (null, D) gives (null,
    // null).
    val pair = if (dark) light to value else value to darkOwn
    // A pair with both sides null is removed from the map instead of stored, so changed() no
    // longer lists that key.
    c.copy(overrides = if (pair.first == null && pair.second == null) c.overrides - key else c.overrides + (key to pair))
}

/** Swatches offered first in the colour sheet. */
private val SHEET_COLORS = BACK_COLORS + listOf(
    0xFFE0607E, 0xFFF2994A, 0xFFF2C94C, 0xFF6FCF97, 0xFF2D9CDB, 0xFF5B5BD6,
)

/**
 * Picks one colour: swatches, hue / saturation / brightness sliders and a hex field. [onPick]
 * gets the colour on «Готово»; with [resetLabel] a button calls [onReset], showing [resetColor].
 * [sample] draws the preview in place of the plain colour strip.
 */
@Composable
private fun ColorSheet(
    title: String,
    initial: Color,
    onDismiss: () -> Unit,
    onPick: (Color) -> Unit,
    resetLabel: String? = null,
    resetColor: Color? = null,
    onReset: () -> Unit = {},
    sample: (@Composable (Color) -> Unit)? = null,
) {
    // The colour channels are scaled to 0..255 and converted to HSB once per initial; the hue
    // comes back as a 0..1 fraction and is multiplied by 360 below.
    val start = remember(initial) {
        java.awt.Color.RGBtoHSB((initial.red * 255).roundToInt(), (initial.green * 255).roundToInt(), (initial.blue * 255).roundToInt(), null)
    }
    // All three components and the hex text are keyed on initial, so a different initial colour
    // resets the sheet's state.
    var hue by remember(initial) { mutableStateOf(start[0] * 360f) }
    var sat by remember(initial) { mutableStateOf(start[1]) }
    var value by remember(initial) { mutableStateOf(start[2]) }
    // The colour is rebuilt from the three states on every recomposition; the hue is coerced to
    // 0..360 and taken mod 360, so the slider's end value 360 gives the same colour as 0.
    val color = Color.hsv(hue.coerceIn(0f, 360f) % 360f, sat, value)
    // text is kept apart from the colour so a half-typed hex stays in the field; every slider or
    // swatch change overwrites it with the new hex.
    var text by remember(initial) { mutableStateOf(hex(initial)) }
    // Sets hue, saturation and brightness from any colour and leaves text untouched, which lets
    // the hex field call it without replacing what was typed. Only red, green and blue go through
    // the conversion, so the argument's alpha does not reach the sheet's colour.
    fun take(c: Color) {
        val hsb = java.awt.Color.RGBtoHSB((c.red * 255).roundToInt(), (c.green * 255).roundToInt(), (c.blue * 255).roundToInt(), null)
        hue = hsb[0] * 360f; sat = hsb[1]; value = hsb[2]
    }
    AdaptiveSheet(onDismissRequest = onDismiss) {
        AppText(
            title, Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
        )
        // The strip shows the current colour; with a sample, that content is drawn inside the
        // strip and receives the same colour.
        Box(
            Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(48.dp)
                .clip(RoundedCornerShape(12.dp)).background(color),
            contentAlignment = Alignment.Center,
        ) { sample?.invoke(color) }
        // The swatch equal to color.argb() is ringed; a tap sets the components and rewrites the
        // hex text.
        ColorGrid(SHEET_COLORS, color.argb()) { c -> take(Color(c)); text = hex(Color(c)) }
        // Each slider updates its own component and recomputes the hex text from the new value
        // together with the other two current ones.
        SliderRow("Оттенок", hue, 0f..360f, { "${it.roundToInt()}°" }) { hue = it; text = hex(Color.hsv(it % 360f, sat, value)) }
        SliderRow("Насыщенность", sat, 0f..1f, ::percent) { sat = it; text = hex(Color.hsv(hue % 360f, it, value)) }
        SliderRow("Яркость", value, 0f..1f, ::percent) { value = it; text = hex(Color.hsv(hue % 360f, sat, it)) }
        // Each edit keeps the typed text and, when it parses, moves the sliders; unparsable text
        // is flagged as an error and leaves the colour as it was.
        AppTextField(
            text, { t -> text = t; parseHex(t)?.let(::take) },
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp).fillMaxWidth(),
            singleLine = true, isError = parseHex(text) == null,
            label = { AppText("HEX") },
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The reset button appears only with a label, and shows the reset colour as a small
            // dot in front of it when one is given.
            if (resetLabel != null) TextButton(onReset) {
                resetColor?.let { ColorDot(it, 14); Spacer(Modifier.size(6.dp)) }
                AppText(resetLabel)
            }
            TextButton(onDismiss) { AppText("Отмена") }
            // Done passes the current colour; closing the sheet is left to onPick, as its callers
            // here do.
            PillButton("Готово", { onPick(color) })
        }
    }
}

/**
 * Colour sheet for one theme token: a pick overrides [key] for the light or [dark] look, the reset
 * ([autoLabel], showing the [auto] colour) drops the override. [preview] gives the bubble that the
 * text colour is shown on.
 */
@Composable
private fun TokenColorSheet(
    prefs: AppPrefs,
    choice: ThemeChoice,
    tokens: AppTokens,
    key: TokenKey,
    dark: Boolean,
    current: Color = tokens.get(key),
    auto: Color? = null,
    autoLabel: String? = null,
    preview: AppTokens = tokens,
    onDismiss: () -> Unit,
) {
    // own decides whether a reset is offered: only when this token is overridden on the current
    // look, labelled with autoLabel or the theme label when none is given.
    val own = key in changed(choice, dark)
    // A pick stores the colour as an override for this look and a reset clears that side through
    // setOverride with null; both then close the sheet. Only the bubble text token draws a sample
    // message on the preview's bubble fill.
    ColorSheet(
        title = key.title,
        initial = current,
        onDismiss = onDismiss,
        onPick = { c -> setOverride(prefs, key, dark, c.argb()); onDismiss() },
        resetLabel = if (own) autoLabel ?: "Как в теме" else null,
        resetColor = auto,
        onReset = { setOverride(prefs, key, dark, null); onDismiss() },
        sample = if (key == TokenKey.BubbleText) { ink ->
            Box(Modifier.fillMaxSize().background(preview.bubble), Alignment.Center) { AppText("Пример сообщения", color = ink) }
        } else null,
    )
}

/**
 * [min]..[max] colours as dots: a tap on a dot changes or (above [min]) removes it, «+» adds one
 * starting from [defaultSeed]; every change goes to [onColors] as the whole list.
 */
@Composable
private fun ColorsField(
    label: String,
    colors: List<Long>,
    min: Int,
    max: Int,
    defaultSeed: Color,
    addLabel: String,
    onColors: (List<Long>) -> Unit,
) {
    // Index of the colour being edited; colors.size stands for a new one.
    var editing by remember { mutableStateOf<Int?>(null) }
    FieldBlock(label) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each existing colour is a dot whose tap opens the sheet for its index.
            colors.forEachIndexed { i, c ->
                Box(Modifier.clip(CircleShape).clickable(onClickLabel = hex(Color(c))) { editing = i }) { ColorDot(Color(c), 36) }
            }
            // The add button is left out at max; e.g. with max 4 and four colours only the dots
            // remain.
            if (colors.size < max) {
                Box(
                    Modifier.size(36.dp).clip(CircleShape)
                        .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                        .clickable(onClickLabel = addLabel) { editing = colors.size },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Add, addLabel, Modifier.size(18.dp)) }
            }
        }
    }
    // The sheet is composed only while an index is set; an index equal to colors.size means adding
    // a colour.
    val i = editing ?: return
    // Editing replaces the colour at i in a copy of the list and adding appends. Removal is
    // offered only for an existing colour while more than min remain, e.g. min 2 with three
    // colours.
    ColorSheet(
        title = if (i < colors.size) label else addLabel,
        initial = colors.getOrNull(i)?.let { Color(it) } ?: defaultSeed,
        onDismiss = { editing = null },
        onPick = { c ->
            onColors(if (i < colors.size) colors.toMutableList().also { it[i] = c.argb() } else colors + c.argb())
            editing = null
        },
        resetLabel = if (i < colors.size && colors.size > min) "Убрать" else null,
        onReset = { onColors(colors.filterIndexed { j, _ -> j != i }); editing = null },
    )
}

/** Glass mode picker; while glass is on, the kind picker (liquid only) and the tuning rows. */
@Composable
fun GlassControls(g: GlassPrefs, save: (GlassPrefs) -> Unit) {
    // Selecting a mode saves a copy with the new mode; when g.on is false only this picker is
    // shown.
    SegmentedControl(GlassMode.entries.map { it to it.title }, g.mode, onSelect = { save(g.copy(mode = it)) })
    if (!g.on) return
    val liquid = g.mode == GlassMode.Liquid
    // The kind picker appears only for the Liquid mode and saves a copy with the new kind.
    if (liquid) {
        SegmentedControl(
            GlassKind.entries.map { it to it.title }, g.kind,
            Modifier.padding(top = 10.dp), onSelect = { save(g.copy(kind = it)) },
        )
    }
    Group() {
        GlassControlsContent(g, save, liquid)
    }
}

/** The tuning rows of [GlassControls]: each field of [GlassPrefs] on its own slider. */
@Composable
private fun GlassControlsContent(g: GlassPrefs, save: (GlassPrefs) -> Unit, liquid: Boolean) {
    // This variant edits opacity directly rather than inverted, and passes no range to any slider
    // except refraction.
    SliderRow("Непрозрачность", g.opacity, label = ::percent, onChange = { save(g.copy(opacity = it)) })
    SliderRow("Матовость", g.frost, label = ::percent, onChange = { save(g.copy(frost = it)) })
    SliderRow("Блики", g.highlights, label = ::percent, onChange = { save(g.copy(highlights = it)) })
    // Refraction, bend and dispersion shape only the liquid kind.
    if (liquid) {
        // Refraction here runs 0..48 and is labelled in pixels, e.g. 12.4 → "12 px".
        SliderRow("Преломление", g.refraction, 0f..48f, label = { "${it.roundToInt()} px" }, onChange = { save(g.copy(refraction = it)) })
        SliderRow("Изгиб", g.bend, label = ::percent, onChange = { save(g.copy(bend = it)) })
        SliderRow("Радужность", g.dispersion, label = ::percent, onChange = { save(g.copy(dispersion = it)) })
    }
}

