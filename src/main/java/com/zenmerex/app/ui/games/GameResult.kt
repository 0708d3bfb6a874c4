/*
 * Builds and draws the result of a finished game, either as a compact row or as a full-screen
 * overlay card. `endFaceOf` gathers a `GameView`'s title, line, outcome, resignation flag, closing
 * phrase and face renderer into an `EndFace`. Both layouts use `endMood` for the avatar's mood and
 * pose. `EndOverlay` drives three animations from `shown`: backdrop dim, card entrance and face
 * progress. It places `EndCard`, which draws `EndCardContent` in an ink colour picked from the
 * background's luminance. The content stacks the crowned face, texts, badges, the unlocked set,
 * the spoken words and the actions.
 */
package com.zenmerex.app.ui.games

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.GameView
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.achievements.BadgeArt
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.ButtonKind
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.tapClickable
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.CardSurface
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.ui.WindowWidth
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.ui.achievements.AchievementBadge
import com.zenmerex.app.ui.achievements.BadgeLook
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/** Builds the end face for a finished game, with the opponent's closing line when there is one. */
fun endFaceOf(view: GameView, settings: JsonObject?): EndFace = EndFace(
    view.resultTitle(),
    view.resultLine(),
    view.outcome,
    view.iResigned,
    view.opponentName,
    view.endSay?.let { VoiceLine(GameVoice.keyOf(view.game.id, it), it.text) },
    { size, mood, pose, speaking -> view.game.outroFace(size, mood, pose, speaking, settings) },
)

/** The avatar's mood and pose for a finished game. */
fun endMood(view: GameView): Pair<AssistantAvatars.Mood, String?> =
    endMood(view.outcome, view.iResigned)

/** The avatar's mood and pose for a finished game's outcome. */
fun endMood(outcome: GameView.Outcome?, iResigned: Boolean): Pair<AssistantAvatars.Mood, String?> = when {
    // Resignation is tested before the outcome, so it overrides any outcome and always gives
    // Neutral with the "surprised" pose. A null outcome, or any value not listed, falls through to
    // Neutral with no pose.
    iResigned -> AssistantAvatars.Mood.Neutral to "surprised"
    outcome == GameView.Outcome.Won -> AssistantAvatars.Mood.Caring to null
    outcome == GameView.Outcome.Lost -> AssistantAvatars.Mood.Happy to null
    outcome == GameView.Outcome.Drawn -> AssistantAvatars.Mood.Irony to null
    else -> AssistantAvatars.Mood.Neutral to null
}

/** Warm behind a win, cool behind a draw; the theme's primary colour otherwise. */
@Composable
fun endGlow(outcome: GameView.Outcome?): Color = when (outcome) {
    // Lost and a null outcome share the else branch, which reads the theme's primary colour at
    // composition and so follows the active theme.
    GameView.Outcome.Won -> Color(0xFFF2B33D)   // amber
    GameView.Outcome.Drawn -> Color(0xFF5BB2F0) // light blue
    else -> MaterialTheme.colorScheme.primary
}

// One unlocked-set row: two sample pieces, the set title and a wear button.
@Composable
private fun UnlockedLine(u: Unlocked, night: Boolean, ink: Color, modifier: Modifier = Modifier) {
    // The same colour tints the row at 16% alpha, fills the button, and fills it at 35% alpha once
    // the set is worn and the button is disabled.
    val gold = BadgeArt.WARM
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(gold.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 58dp box holds two overlapping pieces. The second piece is offset 22dp, so two
        // 34dp pieces overlap by 12dp and end at 56dp. In the chess pair the second piece is 32dp
        // and ends at 54dp.
        Box(Modifier.width(58.dp)) {
            // The `draughts` flag picks which pair of piece codes is drawn. Both pieces are drawn
            // from the unlocked `set`.
            if (u.draughts) {
                GamePiece('M', true, 34.dp, set = u.set)
                GamePiece('D', false, 34.dp, Modifier.offset(22.dp), set = u.set)
            } else {
                GamePiece('K', true, 34.dp, set = u.set)
                GamePiece('N', false, 32.dp, Modifier.offset(22.dp), set = u.set)
            }
        }
        // `weight(1f)` gives the two texts whatever width is left between the fixed piece box and
        // the button. Auto-size steps each font down by 0.25sp within its bounds until the single
        // line fits.
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            AppText(
                "Открыт особый набор",
                maxLines = 1,
                color = BadgeArt.rareInk(night),
                autoSize = TextAutoSize.StepBased(10.sp, 12.5.sp, 0.25.sp),
                fontWeight = FontWeight.SemiBold,
            )
            AppText(
                u.title,
                maxLines = 1,
                color = ink,
                autoSize = TextAutoSize.StepBased(12.sp, 16.sp, 0.25.sp),
                fontWeight = FontWeight.Bold,
            )
        }
        // Once `u.worn` is true the label changes and the button is disabled. The colours are
        // container, content, disabled container and disabled content, so the worn state shows
        // dimmed gold with ink at 60%.
        PillButton(
            if (u.worn) "Надето" else "Надеть",
            onClick = u.onWear,
            enabled = !u.worn,
            size = ButtonSize.Small,
            colors = ButtonDefaults.buttonColors(gold, Color(0xFF2A1E00), gold.copy(alpha = 0.35f), ink.copy(alpha = 0.6f)),
        )
    }
}

/**
 * The end face: a rounded, shadowed card whose colours follow the light or dark
 * background, with its content tinted by the matching ink colour.
 */
@Composable
private fun EndCard(
    end: EndFace,
    narrow: Boolean,
    voice: GameVoice,
    waitingSay: Boolean,
    actions: EndActions,
    faceIn: Float,
) {
    // Mood and pose are computed once here and passed down to the content, using the same mapping
    // `EndRow` uses.
    val (mood, poseLine) = endMood(end.outcome, end.iResigned)
    // A background luminance below 0.5 counts as dark. For example, black (0) is dark and white
    // (1) is light. The result picks the ink, the card fill and the unlocked row's night colours.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val shape = RoundedCornerShape(30.dp)
    val ink = if (dark) Color.White else Color(0xFF1B1B1F)
    val say = end.say
    val accent = MaterialTheme.colorScheme.primary
    // The shadow comes before the clip, so it is drawn around the rounded shape instead of being
    // clipped away. The background follows the clip and takes its 30dp corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(30.dp, shape)
            .clip(shape)
            .background(if (dark) Color(0xFF24232A).copy(alpha = 0.97f) else Color.White.copy(alpha = 0.98f))
            .padding(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Children that take their colour from `LocalContentColor` get the same ink as the
        // explicitly coloured texts.
        CompositionLocalProvider(LocalContentColor provides ink) {
            EndCardContent(
                faceIn = faceIn, end = end, narrow = narrow, ink = ink, actions = actions,
                say = say, voice = voice, accent = accent, waitingSay = waitingSay,
                mood = mood, pose = poseLine, dark = dark,
            )
        }
    }
}

/** One end-face action; [primary] uses the primary button kind, otherwise the quiet one. */
@Composable
private fun EndButton(
    text: String,
    icon: ImageVector,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // `fillMaxWidth` is appended after the caller's modifier, so padding passed in by the caller
    // stays outside the button.
    PillButton(
        text = text,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        kind = if (primary) ButtonKind.Primary else ButtonKind.Quiet,
        size = ButtonSize.Large,
        icon = icon,
    )
}

/**
 * A result line: the face and name above the spoken phrase. Tapping reads it aloud;
 * a phrase clipped to three lines shows a hint and expands to its full text.
 */
@Composable
private fun EndWords(
    name: String,
    say: VoiceLine,
    voice: GameVoice,
    ink: Color,
    accent: Color,
    modifier: Modifier,
    face: @Composable () -> Unit,
) {
    // A new phrase — a new cut-off and a collapsed message.
    var whole by remember(say.text) { mutableStateOf(false) }
    // `cut` only ever becomes true, from layout, and stays true for the same text. Expanding
    // removes the overflow, but the flag keeps the toggle working so a second tap collapses the
    // phrase again.
    var cut by remember(say.text) { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(ink.copy(alpha = 0.07f))
            .tapClickable(
                label = if (cut) "Показать целиком" else "Прочитать вслух",
            ) {
                // Every tap reads the line aloud. When the text was clipped, the same tap also
                // flips between the collapsed and full views.
                voice.tapLine(say)
                if (cut) whole = !whole
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            face()
            AppText(name, color = ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        }
        // `Int.MAX_VALUE` lifts the line limit once expanded. Collapsed, the text is held to three
        // lines with an ellipsis.
        AppText(
            text = say.text,
            color = ink,
            fontSize = 14.5.sp,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (whole) Int.MAX_VALUE else 3,
            // Remember that the three-line clamp clipped the phrase.
            onTextLayout = { if (it.hasVisualOverflow) cut = true },
        )
        // The hint appears only while the phrase is clipped and still collapsed.
        if (cut && !whole) {
            AppText(
                "ещё",
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
}

@Composable
private fun endFaceAvatar(view: GameView, settings: JsonObject?, size: Dp, mood: AssistantAvatars.Mood, pose: String?, speaking: Boolean) {
    OpponentFace(view, settings, size, mood = mood, pose = pose, speaking = speaking)
}

@Composable
fun EndRow(view: GameView, settings: JsonObject?, modifier: Modifier, onAgain: () -> Unit, onOpen: () -> Unit) {
    // Builds the `EndFace` from the view on each composition and delegates to the overload below.
    EndRow(endFaceOf(view, settings), modifier, onAgain, onOpen)
}

@Composable
fun EndRow(end: EndFace, modifier: Modifier, onAgain: () -> Unit, onOpen: () -> Unit) {
    // The compact row uses the same mood and pose mapping as the overlay card.
    val (mood, pose) = endMood(end.outcome, end.iResigned)
    // The whole card opens the game through `onOpen`. The "again" button inside the content
    // handles its own tap.
    CardSurface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        onClick = onOpen
    ) {
        endRowContent(end, mood, pose, onAgain)
    }
}

private fun endOverlayDimLayer(dim: Animatable<Float, *>, graphicsLayer: GraphicsLayerScope) = with(graphicsLayer) { alpha = dim.value }

private fun SemanticsPropertyReceiver.endOverlayCloseSemantics(onClose: () -> Unit) {
    contentDescription = "Закрыть итог"
    onClick(label = "Закрыть итог") { onClose(); true }
}

// Fades, slides up by 24dp and slightly scales the result card as it appears; with reduced motion only the alpha follows progress.
private fun endOverlayCardLayer(card: Animatable<Float, *>, reduceMotion: Boolean, density: Density, graphicsLayer: GraphicsLayerScope) = with(graphicsLayer) {
    with(density) {
        val p = card.value
        alpha = if (reduceMotion) p.toFloat() else (p / 0.45f).coerceAtMost(1f).toFloat()
        translationY = (1f - p) * 24.dp.toPx()
        val sc = if (reduceMotion) 1f else (0.96f + 0.04f * p)
        scaleX = sc
        scaleY = sc
    }
}

// Full-screen end-of-game overlay: a dimmed backdrop that closes on tap, and the end card
// sized to the window width and placed by a policy keyed on the board's bounds.
@Composable
fun EndOverlay(
    end: EndFace,
    shown: Boolean,
    // Where the board sits in the window; the card is placed over it when known.
    board: Rect?,
    voice: GameVoice,
    waitingSay: Boolean,
    actions: EndActions,
    onClose: () -> Unit,
) {
    val density = LocalDensity.current
    // The three animation values are remembered once and start at 0. A first composition with
    // `shown` true therefore animates everything in.
    val dim = remember { Animatable(0f) }
    val card = remember { Animatable(0f) }
    val face = remember { Animatable(0f) }
    // Once hidden, the card keeps its place while it fades.
    val still = !shown

    // Keyed on `shown`: a change cancels the running animations and animates from the current
    // values toward the new target. Dim and card run in child coroutines and face runs in the
    // effect's own coroutine, so all three move together.
    LaunchedEffect(shown) {
        val target = if (shown) 1f else 0f
        launch { dim.animateTo(target) }
        launch { card.animateTo(target) }
        face.animateTo(target)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Classes at Medium or wider get a fixed 400dp card. Otherwise the card is the width minus
        // 44dp, capped at 368dp. For example, 360dp gives 316dp, and 420dp gives 376dp, capped to
        // 368dp.
        val width = if (WindowWidth.of(maxWidth) >= WindowWidth.Medium) 400.dp else {
            (maxWidth - 44.dp).coerceAtMost(368.dp)
        }
        // Widths under 356dp mark the card as narrow, which shrinks the title from 30sp to 26sp.
        val narrow = maxWidth < 356.dp

        // Backdrop: tapping outside the card closes the overlay.
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer { alpha = dim.value }
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) }
                .semantics {
                    // The dismiss action gives accessibility services the same close path as a tap
                    // on the backdrop. Returning true reports the action as handled.
                    dismiss {
                        onClose()
                        true
                    }
                }
        )

        // The policy is rebuilt when the board bounds or the density change, so the card follows a
        // moved board.
        val policy = remember(board, density) {
            MeasurePolicy { measurables, constraints ->
                val placeable = measurables.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Centre the card on the board when known, else on the screen, kept inside a margin.
                    val margin = with(density) { 16.dp.roundToPx() }
                    // The board centre is used as-is in this layout's pixel space. Example: window
                    // 1000px, card 800px, margin 32px, board centre x 200 gives 200−400=−200,
                    // clamped to 32..168, so x=32. `maxOf` keeps the range valid when the card is
                    // too wide: a 980px card gives an upper bound of −12, which is lifted to 32.
                    val centerX = board?.center?.x ?: (constraints.maxWidth / 2f)
                    val centerY = board?.center?.y ?: (constraints.maxHeight / 2f)
                    val x = (centerX - placeable.width / 2f).toInt()
                        .coerceIn(margin, maxOf(margin, constraints.maxWidth - placeable.width - margin))
                    val y = (centerY - placeable.height / 2f).toInt()
                        .coerceIn(margin, maxOf(margin, constraints.maxHeight - placeable.height - margin))
                    placeable.place(x, y)
                }
            }
        }

        Layout(
            content = {
                Box(
                    Modifier.width(width)
                        // Touches on the card are consumed so they don't reach the backdrop.
                        .pointerInput(Unit) {
                            // The first down is consumed even if another handler already consumed
                            // it. The loop then waits until no pointer is pressed, so the whole
                            // gesture ends inside this handler.
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false).consume()
                                while (awaitPointerEvent().changes.any { it.pressed }) Unit
                            }
                        }
                        .graphicsLayer {
                            alpha = card.value
                            if (!still) {
                                val grow = 0.9f + 0.1f * card.value
                                scaleX = grow
                                scaleY = grow
                                translationY = with(density) { 24.dp.toPx() } * (1f - card.value)
                            }
                        },
                ) {
                    // `face.value` is read here during composition, so the card recomposes on each
                    // frame of the face animation. The card's own progress is read only inside the
                    // graphics layer.
                    EndCard(end, narrow, voice, waitingSay, actions, face.value)
                }
            },
            measurePolicy = policy,
        )
    }
}

private fun faceGraphicsLayer(faceIn: Float, layer: GraphicsLayerScope) {
    // Scale runs linearly from 0.6 at progress 0 to 1 at progress 1; progress 0.5 gives 0.8. Only
    // alpha is clamped to 0..1, so scale follows the raw value.
    val k = 0.6f + 0.4f * faceIn
    layer.scaleX = k
    layer.scaleY = k
    layer.alpha = faceIn.coerceIn(0f, 1f)
}

/** A soft gold glow and a gold ring behind the face when the end card has a crown. */
private fun DrawScope.drawCrownHalo(end: EndFace) {
    if (!end.crown) return
    // The halo radius is half the smaller side plus 36dp. On the 96dp face box that is 48+36=84dp,
    // fading to transparent at its edge and spreading past the box, since `drawBehind` does not
    // clip.
    val r = size.minDimension * 0.5f + 36.dp.toPx()
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFF2C14E).copy(alpha = 0.4f), Color.Transparent),
            center = center, radius = r
        ),
        radius = r
    )
    // The ring radius is 48+2=50dp with a 4dp stroke, so it spans 48 to 52dp and sits just outside
    // the circular face clip.
    drawCircle(
        color = Color(0xFFF2C14E),
        radius = size.minDimension / 2 + 2.dp.toPx(),
        style = Stroke(width = 4.dp.toPx())
    )
}

/**
 * The badge tap passes only the achievement's id to the action.
 */
private fun reportAchievement(actions: EndActions, achievement: String) {
    actions.onAchievement(achievement)
}

/** Shows the speaking face if there is one, otherwise the avatar face clipped to a circle. */
@Composable
private fun EndFaceContent(end: EndFace, mood: AssistantAvatars.Mood, pose: String?) {
    // A separate speaking face, when present, is drawn as given at 22dp. Otherwise the regular
    // face is drawn non-speaking inside a circular clip.
    val say = end.sayFace
    if (say != null) say(22.dp) else Box(Modifier.size(22.dp).clip(CircleShape)) { end.face(22.dp, mood, pose, false) }
}

// A tap on the words speaks the line, unless the text is cut or already expanded:
// then it toggles between the full and the shortened text.
private fun endWordsTap(
    voice: GameVoice,
    say: VoiceLine,
    cut: MutableState<Boolean>,
    whole: MutableState<Boolean>,
) {
    if (cut.value || whole.value) {
        whole.value = !whole.value
    } else {
        voice.tapLine(say)
    }
}

// Remembers whether the shortened text overflows, while it is not expanded.
private fun endWordsOverflow(
    whole: MutableState<Boolean>,
    cut: MutableState<Boolean>,
    result: TextLayoutResult,
) {
    if (!whole.value) {
        cut.value = result.hasVisualOverflow
    }
}

@Composable
private fun endRowContent(
    end: EndFace,
    mood: AssistantAvatars.Mood,
    pose: String?,
    onAgain: () -> Unit,
) {
    // Merging descendants lets screen readers read the face, title and line as one node.
    Row(
        modifier = Modifier
            .heightIn(min = 60.dp)
            .padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's face is 46dp and is always drawn non-speaking.
        end.face(46.dp, mood, pose, false)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title and line each keep to one line with an ellipsis, so the row stays near its
            // 60dp minimum height.
            AppText(
                text = end.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(
                text = end.line,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The row's button label is fixed. Unlike the card's main button, it does not change after
        // a loss.
        PillButton(
            label = "Ещё партию",
            onClick = onAgain,
            size = ButtonSize.Small,
            iconLeft = Icons.Outlined.Refresh,
        )
    }
}

// Gold crown: gradient-filled five-point outline with a darker stroke and a jewel on each tip.
@Composable fun Crown(modifier: Modifier) = Canvas(modifier) {
    // Every point and size is a fraction of the canvas, so the crown scales with whatever size the
    // modifier gives it.
    val w = size.width; val h = size.height
    val c = Path().apply {
        // The base corners sit at 86% height. Tips sit at the far left and right at 30% and in the
        // middle at 12%, with the two valleys at 55%.
        moveTo(w * .08f, h * .86f); lineTo(w * .02f, h * .30f); lineTo(w * .30f, h * .55f); lineTo(w * .50f, h * .12f)
        lineTo(w * .70f, h * .55f); lineTo(w * .98f, h * .30f); lineTo(w * .92f, h * .86f); close()
    }
    drawPath(c, Brush.verticalGradient(listOf(Color(0xFFFFE7A0), Color(0xFFF2C14E), Color(0xFFC08A1E))))
    // Stroke width and jewel radius are both fractions of the width alone: 3.5% and 6%.
    drawPath(c, Color(0xFF8A5A0E), style = Stroke(w * .035f))
    // One jewel is drawn on each of the three tips, using the same fractions as the path.
    listOf(.02f to .30f, .50f to .12f, .98f to .30f).forEach { (x, y) -> drawCircle(Color(0xFFFFF4D2), w * .06f, Offset(w * x, h * y)) }
}

/**
 * The end card's body: the face with its crown, the title and the result line, the new
 * achievements and what was unlocked, the opponent's words (or the dots while they are awaited),
 * and the actions.
 */
@Composable
private fun EndCardContent(
    faceIn: Float,
    end: EndFace,
    narrow: Boolean,
    ink: Color,
    actions: EndActions,
    say: VoiceLine?,
    voice: GameVoice,
    accent: Color,
    waitingSay: Boolean,
    mood: AssistantAvatars.Mood,
    pose: String?,
    dark: Boolean,
) {
    // `drawBehind` comes after `graphicsLayer`, so the halo is drawn inside the scaled, faded
    // layer and grows in with the face.
    Box(
        Modifier.padding(top = 14.dp).size(96.dp).graphicsLayer { faceGraphicsLayer(faceIn, this) }
            .drawBehind { drawCrownHalo(end) },
        contentAlignment = Alignment.TopCenter,
    ) {
        // The big face is told whether the voice is speaking the current line; `say` may be null
        // here.
        Box(Modifier.size(96.dp).clip(CircleShape)) { end.face(96.dp, mood, pose, voice.speaking(say)) }
        // The crown sits above the frame, overlapping only its top edge.
        if (end.crown) Crown(Modifier.offset(y = (-22).dp).size(40.dp, 32.dp))
    }
    // The title shrinks from 30sp to 26sp, and its line height from 34sp to 30sp, on narrow
    // widths.
    AppText(
        end.title,
        Modifier.padding(top = 12.dp, bottom = 2.dp),
        ink,
        fontSize = if (narrow) 26.sp else 30.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = (-0.5).sp,
        textAlign = TextAlign.Center,
        lineHeight = if (narrow) 30.sp else 34.sp,
    )
    // A non-breaking hyphen keeps «2‑й ход» from breaking between the number and the hyphen.
    AppText(
        end.line.replace("-й ход", "\u2011й ход").replace("-м ходу", "\u2011м ходу"),
        color = ink.copy(alpha = 0.65f),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
    )
    // The badge row appears only when there are achievements. Each badge reports its id through
    // `reportAchievement` when tapped.
    if (actions.achievements.isNotEmpty()) {
        Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            actions.achievements.forEach { a ->
                AchievementBadge(a, BadgeLook.Got, 44.dp, Modifier.tapClickable(onClickLabel = a.title) { reportAchievement(actions, a.id) })
            }
        }
    }
    // The unlocked row appears only when `actions.unlocked` is set, and takes the dark flag as its
    // night mode.
    actions.unlocked?.let { UnlockedLine(it, dark, ink, Modifier.padding(top = 14.dp)) }
    // An optional extra composable slot sits between the unlocked row and the words.
    end.extra?.invoke()
    // A phrase takes precedence: typing dots show only while a phrase is awaited and none has
    // arrived yet.
    if (say != null) {
        EndWords(end.opponentName, say, voice, ink, accent, Modifier.padding(top = 14.dp)) { EndFaceContent(end, mood, pose) }
    } else if (waitingSay) {
        TypingDots(Modifier.padding(top = 12.dp))
    }
    // A Lost outcome labels the main button "Реванш". Any other outcome, null included, gets "Ещё
    // партию". Both call `actions.again`.
    EndButton(
        if (end.outcome == GameView.Outcome.Lost) "Реванш" else "Ещё партию",
        Icons.Outlined.Refresh, primary = true, modifier = Modifier.padding(top = 10.dp), onClick = actions.again,
    )
    // The discuss button appears only when a discuss action is given. The opponent's name is
    // passed through `Delegations.instrumental` for the label.
    actions.discuss?.let { discuss ->
        EndButton(
            "Разобрать с ${Delegations.instrumental(end.opponentName)}",
            Icons.Outlined.Forum, primary = false, modifier = Modifier.padding(top = 10.dp), onClick = discuss,
        )
    }
    // The clip comes before `tapClickable`, which bounds the touch feedback to rounded corners.
    // The inner padding comes after, so it counts toward the touch area.
    AppText(
        "К играм",
        modifier = Modifier.padding(top = 12.dp).clip(RoundedCornerShape(8.dp))
            .tapClickable(onClickLabel = "К играм", onClick = actions.toGames)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = accent,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
