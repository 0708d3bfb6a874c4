package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.ui.achievements.NewAchievementLine
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.tapClickable
import com.zenmerex.app.ui.games.tables.crownIcon

// End-of-game card: the face, the title, the result line, the achievements,
// the unlocked line, the opponent's words and the action buttons.
@Composable
private fun EndCard(
    end: EndFace,
    say: VoiceLine?,
    waitingSay: Boolean,
    night: Boolean,
    assistant: Assistant?,
    actions: EndActions,
    narrow: Boolean,
) {
    val c = LocalAvuarColors.current

    // ── Состояния анимации ──────────────────────────────────────────────────

    val faceAnim = remember { Animatable(if (end.crown) 0.55f else 1f) }
    // This effect re-runs only when the outcome changes. Without a crown it returns at once and
    // leaves the scale as it is, which is 1f when the card was first composed without a crown.
    LaunchedEffect(end.outcome) {
        if (!end.crown) return@LaunchedEffect
        // Snapping first makes every run start from 0.55. Without it, a second outcome would
        // animate from the already-reached 1f to 1f and show no pop.
        faceAnim.snapTo(0.55f)
        faceAnim.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing),
        )
    }
    // Reading the animated value during composition makes the card recompose on every frame of the
    // 240 ms animation.
    val faceIn = faceAnim.value

    // The image is recomputed only when the companion name changes. Other changes to the assistant
    // keep the cached image.
    val companionImage = remember(assistant?.companionName) { listenImage(assistant) }
    val mood    = if (end.won) AssistantAvatars.Mood.Happy else AssistantAvatars.Mood.Neutral
    // The companion pose and happy mood are shown only on a win. Every other outcome uses the calm
    // pose and neutral mood.
    val pose    = if (end.won) companionImage else CalmPose
    val accent  = Color(end.accent)
    // At night the ink is a fixed light colour, whatever the palette's ink is.
    val ink     = if (night) Color(0xFFF0EBE3) else c.ink

    val voice = rememberGameVoice()

    // ── Лейаут ──────────────────────────────────────────────────────────────

    Column(horizontalAlignment = Alignment.CenterHorizontally) {

        Box(
            modifier = Modifier
                .padding(top = 14.dp)
                .size(96.dp)
                // Масштаб появления аватара.
                .graphicsLayer {
                    scaleX = faceIn
                    scaleY = faceIn
                }
                // Мягкое свечение под аватаркой, цвет — акцент исхода. Внешний
                // контейнер не обрезается, поэтому свечение видно за кругом кадра.
                .drawBehind {
                    // The glow radius is 0.7 of the box's smaller side. At 96 dp that is about 67
                    // dp, so it spreads about 19 dp past the 48 dp radius of the clipped frame.
                    // The outer Box is not clipped, which keeps that overflow visible.
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(Color(end.accent).copy(alpha = 0.35f), Color.Transparent),
                        ),
                        radius = size.minDimension * 0.7f,
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Кадр обрезаем под круг.
            Box(modifier = Modifier.size(96.dp).clip(CircleShape)) {
                // Only this large face gets the speaking flag. The 36 dp portrait beside the words
                // always gets false.
                end.face(96.dp, mood, pose, voice.speaking(say))
            }
            if (end.crown) {
                // The 32 dp crown is shifted up 22 dp, so it spans from 22 dp above the frame to
                // 10 dp inside it. Only its bottom 10 dp overlaps the face.
                Icon(
                    imageVector = crownIcon,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = (-22).dp) // посажена выше кадра
                        .size(32.dp),
                    tint = Color(0xFFF2B230),
                )
            }
        }

        // Заголовок: на узких экранах кегль и интерлиньяж меньше.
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
        // Подпись исхода: неразрывный дефис (U+2011), чтобы «2‑й ход»
        // не переносилось между «2» и дефисом.
        val outcomeLine = end.line
            .replace("-й ход", "\u2011й ход")
            .replace("-м ходу", "\u2011м ходу")
        AppText(
            outcomeLine,
            color = ink.copy(alpha = 0.65f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        // Новые ачивки.
        actions.achievements.takeIf { it.isNotEmpty() }?.let { list ->
            NewAchievementLine(
                items = list,
                modifier = Modifier.padding(top = 14.dp),
            ) { id -> actions.openAchievement(id) }
        }

        // Открытое вне игры — строкой под ачивками.
        actions.unlocked?.let { unlocked ->
            UnlockedLine(
                unlocked = unlocked,
                night = night,
                ink = ink,
                modifier = Modifier.padding(top = 14.dp),
            )
        }

        // Дополнительный блок исхода, если он есть.
        end.extra?.invoke()

        // Слова соперника с его портретом; пока реплики нет, но она ожидается, —
        // индикатор набора.
        if (say != null) {
            val opponent = end.opponentName
            EndWords(
                name = opponent,
                say = say,
                voice = voice,
                ink = ink,
                accent = accent,
                modifier = Modifier.padding(top = 14.dp),
            ) { end.face(36.dp, mood, pose, false) }
        } else if (waitingSay) {
            // A present line always wins over the typing dots. The dots show only while say is
            // null and a line is awaited.
            TypingDots(Modifier.padding(top = 12.dp))
        }
        // Основное действие: проигрыш → «Реванш», иначе → «Ещё партию».
        EndButton(
            if (end.outcome == GameView.Outcome.Lost) "Реванш" else "Ещё партию",
            Icons.Outlined.Refresh,
            primary = true,
            modifier = Modifier.padding(top = 10.dp),
            onClick = actions.again,
        )
        // «Разобрать» — вторичная кнопка, только если есть обработчик.
        actions.discuss?.let { discuss ->
            EndButton(
                "Разобрать с ${Delegations.instrumental(end.opponentName)}",
                Icons.Outlined.Forum,
                primary = false,
                modifier = Modifier.padding(top = 10.dp),
                onClick = discuss,
            )
        }
        // «К играм» — текстовой ссылкой, только навигация.
        AppText(
            "К играм",
            modifier = Modifier
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(8.dp))
                .tapClickable(label = "К играм", onClick = actions.toGames)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
