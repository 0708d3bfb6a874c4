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
import com.zenmerex.app.ui.chat.localChatViewport
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.GlassZones
import com.zenmerex.app.ui.localBubbleGlass
import com.zenmerex.app.ui.localGlass
import com.zenmerex.app.ui.localGlassState
import com.zenmerex.app.ui.localGlassZones
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.ChatStyle
import com.zenmerex.app.ui.theme.GradientDirection
import com.zenmerex.app.ui.theme.ThemeStyle
import com.zenmerex.app.ui.theme.Wallpaper
import com.zenmerex.app.ui.theme.localChatStyle
import com.zenmerex.app.ui.theme.outInk
import dev.chrisbanes.haze.rememberHazeState
import kotlin.math.roundToInt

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
 * Rounds to the nearest whole percent and puts a space before the sign, e.g. 0.456 gives "46 %".
 * Values above 1 give more than 100.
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
    // Each preview has its own haze state, handed to children through localGlassState.
    val hazeState = rememberHazeState()
    // One viewport state, remembered across recompositions, is shared by localChatViewport and the
    // scene, so both see the same value. It starts as Rect.Zero.
    val viewport = remember { mutableStateOf(Rect.Zero) }
    // Без стекла плашки и облака получают настройки по умолчанию.
    val bars = if (glass) style.glass else GlassPrefs()
    val bubbleGlass = if (glass) style.bubbleGlass else GlassPrefs()
    val agentBubbles = style.agentBubbles
    // With agent bubbles off, the fill is transparent and the text takes the general text colour
    // instead of the bubble text colour. When tokens is null, Material colours are used.
    val agentFillCol = if (agentBubbles) tokens?.agentBubble ?: MaterialTheme.colorScheme.surfaceContainer else Color.Transparent
    val agentInkCol = if (agentBubbles) tokens?.agentBubbleText ?: MaterialTheme.colorScheme.onSurface else tokens?.text ?: MaterialTheme.colorScheme.onSurface
    // Цвет текста исходящих подбирается по цветам их облаков.
    val myInkCol = ink ?: Color(outInk(look.outColors, (tokens?.bubbleText ?: MaterialTheme.colorScheme.onSurface).argb()))
    // With glass off, the glass zones also fall back to defaults, so no part of the preview keeps
    // the theme's glass zones.
    CompositionLocalProvider(
        localGlass provides bars,
        localBubbleGlass provides bubbleGlass,
        localGlassZones provides if (glass) style.glassZones else GlassZones(),
        localGlassState provides hazeState,
        localChatStyle provides ChatStyle(look, direction),
        localChatViewport provides viewport,
    ) {
        // Height and width are set before the clips, so both clips act on the final box. The
        // rounded clip keeps the scene inside the corners.
        Box(
            modifier = modifier
                .height(height)
                .fillMaxWidth()
                .clipToBounds()
                .clip(shape),
        ) {
            ChatExampleScene(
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
