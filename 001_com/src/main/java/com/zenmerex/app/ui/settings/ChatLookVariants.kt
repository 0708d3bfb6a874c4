/*
 * Builds chat-appearance settings pieces in Compose. It offers a page that moves the user's bubble
 * between the theme colour, a solid colour and a gradient, plus a grid of glass sliders and
 * toggles. It also draws a small preview of an agent answer and the user's bubble over a
 * background, and a background page with a size slider. Every control follows one pattern: read
 * the current value, build a changed copy with copy or withOutMode, and hand that copy back to the
 * store (writeLook, save or saveBackgroundPage). So the value passed in on the next composition
 * must be the saved one for later edits to keep earlier ones.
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

// Stays out of the build: pieces of the first commit's ChatLookSettings.kt written for another
// shape of the theme model, which nothing calls and whose names are defined nowhere in the project
// (WideOutModes, ChatLook.userBubble, TokenKey.BubbleUser/BubbleAgent, ColorRow, SwatchRow,
// ToggleRow, ResetRow, PageHeading, GridRow, ColorRole, DefaultChatBackground,
// CustomBackgroundLayer, GlassPrefs.spread/shadow/intensity/glow, Wallpaper.scale, FormPage,
// GhostButton). The pages in use are the ones in ChatLookSettings.kt.

@Composable
private fun ColumnScope.MessagesPageWide(prefs: AppPrefs, dark: Boolean) {
    PageHeading("Мои сообщения")
    // Segment indices are the outMode values, and the callback turns each index into a
    // WideOutModes value before writing. Any index other than 0 or 1 lands in the else branch, so
    // tapping "Градиент" (2) writes Gradient.
    SegmentedControl(
        listOf(0 to "Как в теме", 1 to "Свой цвет", 2 to "Градиент"),
        outMode,
    ) { m ->
        when (m) {
            0 -> prefs.writeLook(dark, look.withOutMode(WideOutModes.ThemeDefault), tokens)
            1 -> prefs.writeLook(dark, look.withOutMode(WideOutModes.Solid), tokens)
            else -> prefs.writeLook(dark, look.withOutMode(WideOutModes.Gradient), tokens)
        }
    }
    Group {
        // Mode 0 falls to the else branch, which offers paired swatches for both bubble tokens at
        // once instead of separate colour rows. Each row only records in pick which token the
        // colour picker should edit.
        when (outMode) {
            // Without a custom solid colour, this shows the theme's own bubble colour.
            1 -> ColorRow("Цвет пузыря", null, look.userBubble ?: tokens.bubbleUser) { pick = TokenKey.BubbleUser }
            2 -> {
                // Mode 2 means outColors holds at least two entries, so indices 0 and 1 always
                // exist here.
                ColorRow("Начало градиента", null, look.outColors[0]) { pick = TokenKey.BubbleUser }
                // The end stop edits BubbleUserEdge while the start stop edits BubbleUser, so the
                // two gradient ends map to the same two tokens the swatch pair uses in mode 0.
                ColorRow("Конец градиента", null, look.outColors[1]) { pick = TokenKey.BubbleUserEdge }
            }
            else -> SwatchRow("Пара цветов", listOf(TokenKey.BubbleUser, TokenKey.BubbleUserEdge), tokens) { pick = it }
        }
        // The third-colour toggle appears in modes 0 and 1 only. In mode 2 it is hidden.
        if (outMode != 2) {
            // An existing third stop is kept as is. Otherwise a tone is derived from the two token
            // colours, so turning the toggle on always has a third colour to write.
            val thirdTint = if (look.outColors.size == 3) look.outColors[2]
                            else toneByHue(tokens.bubbleUser, tokens.bubbleUserEdge)
            // The toggle reads as on only when outColors has exactly three entries. Switching it
            // on writes ThreeTone and switching it off writes Gradient, both with thirdTint
            // attached.
            ToggleRow("Третий цвет", "Градиент станет без ряби.", look.outColors.size == 3) {
                prefs.writeLook(
                    dark,
                    look.withOutMode(if (it) WideOutModes.ThreeTone else WideOutModes.Gradient, thirdTint),
                    changed,
                    tokens,
                )
            }
        }
        // In solid mode, reset is enabled when a custom solid colour exists or the bubble text
        // colour is overridden in the theme choice.
        if (outMode == 1) {
            ResetRow(look.userBubble != null || TokenKey.BubbleText in choice.overrides) {
                // Clears both the solid colour and the gradient list, which puts the page back in
                // mode 0.
                prefs.writeLook(dark, look.copy(userBubble = null, outColors = emptyList()), changed, tokens)
            }
        } else if (outMode != 0) {
            // This branch covers mode 2 only, since modes 0 and 1 are caught above. It clears just
            // the gradient list. Mode 0 gets no reset row at all.
            ResetRow(look.outColors.isNotEmpty()) {
                prefs.writeLook(dark, look.copy(outColors = emptyList()), changed, tokens)
            }
        }
    }
    // The agent bubble has its own group, independent of outMode, so it shows in every mode.
    Group {
        ColorRow("Что меня окружает", null, tokens.bubbleAgent) { pick = TokenKey.BubbleAgent }
        // Reset is enabled only when the agent bubble colour is among the changed tokens.
        ResetRow(TokenKey.BubbleAgent in changed) {
            prefs.resetOverride(TokenKey.BubbleAgent)
        }
    }
}

/**
 * Every row gets the current value, the save callback and a builder that copies g with one field
 * replaced. Each save therefore sends a whole GlassPrefs built from the g of this composition. The
 * caller must pass the saved prefs back in, or a second edit would drop the first.
 */
@Composable
private fun GlassControlsGrid(g: GlassPrefs, save: (GlassPrefs) -> Unit, liquid: Boolean) {
    Group() {
        GridRow(ColorRole.Intensity, g.intensity, save) { intensity -> g.copy(intensity = intensity) }
        GridRow(ColorRole.Glow, g.glow, save) { glow -> g.copy(glow = glow) }
        // Smoothness applies only in liquid mode, the same condition that shows the kind picker.
        if (liquid) {
            GridRow(ColorRole.Smoothness, g.softness, save) { softness -> g.copy(softness = softness) }
        }
        // The spotlight row is a plain toggle with its swatch hidden. It calls save directly
        // instead of going through a builder lambda.
        GridRow(
            role = ColorRole.SpotlightGlow,
            enabled = true,
            checked = g.surfaceGlow,
            onCheck = { surfaceGlow -> save(g.copy(surfaceGlow = surfaceGlow)) },
            showSwatch = false,
        )
    }
}

/**
 * Pairs each background option with its label.
 */
private val Backs = listOf(
    DefaultChatBackground.Plain to "Plain",
    DefaultChatBackground.Gradient to "Gradient",
)

/** A sample agent answer and the user's bubble rendered over the chosen background. */
@Composable
private fun ChatExample(
    t: AppTokens?,
    bg: DefaultChatBackground,
    agentBubbles: Boolean,
    agentFill: Color,
    agentInk: Color,
    bubbleGlass: GlassPrefs,
) {
    // The small top-start corner puts the agent bubble's tail on the left.
    val agentShape = RoundedCornerShape(topStart = 4.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 14.dp)
    // The small top-end corner puts the user bubble's tail on the right, opposite the agent's.
    val outShape = RoundedCornerShape(topStart = 14.dp, topEnd = 4.dp, bottomStart = 14.dp, bottomEnd = 14.dp)
    // The ink is black only when tokens exist and are light, and white when tokens are null.
    val myInk: Color = if (t?.dark == false) {
        Color.Black
    } else {
        Color.White
    }
    // The fixed 112dp height and the clip keep the background layer inside the rounded 16dp card
    // instead of drawing past its corners.
    Box(
        Modifier
            .fillMaxWidth()
            .height(112.dp)
            .clip(RoundedCornerShape(16.dp)),
    ) {
        // The background is drawn first so the messages in the Column render over it.
        CustomBackgroundLayer(bg, Modifier.fillMaxSize())
        // Bottom arrangement stacks the messages at the foot of the card, as in a chat. The agent
        // answer comes first and the user's bubble sits below it.
        Column(
            Modifier
                .fillMaxSize()
                .padding(14.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            answer(agentBubbles, bubbleGlass, agentFill, agentShape, agentInk, "Sure, the kitchen light is on")
            Spacer(Modifier.height(8.dp))
            // mine is a ColumnScope extension, so it can align itself to the end edge inside this
            // Column.
            mine(outShape, t, myInk, "Convert this document")
        }
    }
}

/**
 * Glass is used only when bubbles are on and bubbleGlass.on is set. In that case the Surface
 * colour is transparent, so the glass modifier's tint shows instead of a solid fill drawn over it.
 * For example, with agentBubbles true and glass off, the bubble is a plain agentFill fill.
 */
@Composable
private fun answer(
    agentBubbles: Boolean,
    bubbleGlass: GlassPrefs,
    agentFill: Color,
    agentShape: RoundedCornerShape,
    agentInk: Color,
    text: String,
) {
    Surface(
        modifier = Modifier
            .widthIn(max = 230.dp)
            .then(
                if (agentBubbles && bubbleGlass.on) {
                    Modifier.glassSurface(shape = agentShape, tint = agentFill, prefs = bubbleGlass)
                } else {
                    Modifier
                },
            ),
        color = if (agentBubbles && bubbleGlass.on) Color.Transparent else agentFill,
        shape = agentShape,
        contentColor = agentInk,
    ) {
        // Without bubbles the answer has no padding and sits flush, like plain text.
        Message(
            text, agentInk,
            if (agentBubbles) Modifier.padding(horizontal = 12.dp, vertical = 7.dp) else Modifier,
        )
    }
}

/**
 * Right-aligned user bubble. Its fill comes from the tokens' bubble colour, or the theme's
 * surfaceContainerHigh when tokens are null. Unlike the agent answer, its text is always padded.
 */
@Composable
private fun ColumnScope.mine(
    outShape: RoundedCornerShape,
    t: AppTokens?,
    myInk: Color,
    text: String,
) {
    Box(
        Modifier
            .align(Alignment.End)
            .widthIn(max = 230.dp)
            .outgoingFill(outShape, t?.bubble ?: MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.TopStart,
    ) {
        Message(text, myInk, Modifier.padding(horizontal = 12.dp, vertical = 7.dp))
    }
}

/**
 * Both helpers replace one field on a copy of g and save it, the same single-field pattern the
 * grid rows use.
 */
private fun glassSpreadChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(spread = value))

private fun glassShadowChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(shadow = value))


/**
 * The page keeps only an error message of its own. The wallpaper comes from prefs and each change
 * is written back through saveBackgroundPage.
 */
@Composable
private fun BackgroundPage(navigate: (Route) -> Unit, prefs: AppPrefs, tokens: AppTokens) {
    // The error lives in remembered state so the message survives recomposition. The save call
    // gets the MutableState itself rather than its value.
    var error = remember { mutableStateOf<String?>(null) }
    // Darkness is judged from the background's luminance, which runs from 0 to 1. A near-black bg0
    // (about 0) gives dark = true, and white (1.0) gives false.
    var dark = (tokens.bg0).luminance() < 0.5f
    val w = prefs.wallpaper
    FormPage("Фон чата", "Фон заполняет экран по центру. Контраст с сообщениями считается от средней яркости.", navigate) {
        ErrorLine(error.value)
        Group {
        }
        // The slider spans 0.5 to 2.5. Each change copies the wallpaper w read at the start of
        // this composition with only the new scale.
        Group {
            // Shown with two decimals, so 1.5 reads "×1.50".
            SliderRow("Размер элементов", w.scale, 0.5f..2.5f, { v: Float -> "×%.2f".format(v) },
                onChange = { saveBackgroundPage(prefs, error, dark, w.copy(scale = it)) })
        }

        // Кнопка сброса всегда выключена.
        SectionTitle("Сброс")
        com.zenmerex.app.ui.GhostButton(
            label = "По умолчанию",
            enabled = false,
            onClick = { },
        )
        Text(
            "Сброс фона к дефолтам ещё не поддержан — " +
                "фон сейчас один для всех тем.",
            style = com.zenmerex.app.ui.theme.AppText.Caption,
            color = tokens.ink3,
        )
    }
}


