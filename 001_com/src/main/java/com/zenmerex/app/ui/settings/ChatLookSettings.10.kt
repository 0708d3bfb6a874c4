package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.GlassZone
import com.zenmerex.app.ui.glassBar
import com.zenmerex.app.ui.glassSource
import com.zenmerex.app.ui.glassSurface
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.LocalAppTokens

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
  viewport: MutableState<IntSize>,
  tokens: AppTokens?,
  look: ChatLook,
) {
  // The measured size is written into viewport on every layout pass. Merging descendants makes the
  // whole preview one accessibility node, so its sample texts are not read out one by one.
  Box(
    modifier =
      modifier
        .fillMaxWidth()
        .height(height)
        .clip(shape)
        .onGloballyPositioned { viewport.value = it.size }
        .semantics(mergeDescendants = true) {},
  ) {
    // matchParentSize takes the outer box's size without taking part in measuring it. Later
    // siblings draw on top of this box, so the header stays above the bubbles.
    Box(modifier = Modifier.matchParentSize()) {
      // tokens may be null; the body then reads a null LocalAppTokens.
      CompositionLocalProvider(LocalAppTokens provides tokens) {
        ChatExampleBody(look = look)
      }
      Column(
        modifier =
          Modifier
            .fillMaxSize()
            .glassSource(strength = 1f)
            .padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Отступ под шапку, которая лежит поверх колонки.
        Spacer(Modifier.height(58.dp))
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
        // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart. The 5dp corner sits
        // on the sender's side: bottom start for the agent, bottom end for outgoing messages.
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
      // This box sizes to the Row through matchParentSize and is declared first, so the bar draws
      // behind the title row.
      Box(
        modifier =
          Modifier.matchParentSize().glassBar(
            fill = MaterialTheme.colorScheme.background,
          ),
      )
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(18.dp))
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
      // The first padding insets the field 8dp from the preview edges. The glass surface covers
      // the 40dp height, and the last padding only moves the content inside it.
      Row(
        Modifier.align(Alignment.BottomCenter)
          .padding(8.dp)
          .fillMaxWidth()
          .height(40.dp)
          .glassSurface(
            shape = RoundedCornerShape(20.dp),
            baseFill = MaterialTheme.colorScheme.surfaceContainer,
            zone = GlassZone.Fields,
          )
          .padding(start = 14.dp, end = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // weight(1f) takes the free width, which pushes the mic button to the end.
        AppText(
          "Сообщение",
          Modifier.weight(1f),
          MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium,
          maxLines = 1,
        )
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

/**
 * The ColumnScope receiver is needed for align(Alignment.End). AgentBubble has no receiver and
 * keeps the column's Start alignment.
 */
@Composable
private fun ColumnScope.MyBubble(
  tokens: AppTokens?,
  shape: RoundedCornerShape,
  ink: Color,
  text: String,
) {
  // Without tokens, the secondary container colour is used instead.
  val fill = tokens?.accent2Soft ?: MaterialTheme.colorScheme.secondaryContainer
  // Padding comes before the width fraction. On a 300dp column the text area is 0.9 × 280 = 252dp
  // and the whole bubble is 272dp.
  Box(
    Modifier
      .align(Alignment.End)
      .clip(shape)
      .background(fill)
      .padding(horizontal = 10.dp, vertical = 7.dp)
      .fillMaxWidth(0.9f),
  ) {
    // Four lines with ellipsis cap the bubble height. A null fontWeight keeps the weight from
    // bodyMedium.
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
  // The glass surface is used only when agentBubbles is on and bubbleGlass is non-null. Every
  // other case gets a plain clipped fill.
  val agentMod =
    if (agentBubbles) {
      if (bubbleGlass != null) {
        Modifier.glassSurface(
          shape = shape,
          baseFill = agentFill,
          zone = GlassZone.Bubbles,
          prefs = bubbleGlass,
        )
      } else {
        Modifier.clip(shape).background(agentFill)
      }
    } else {
      Modifier.clip(shape).background(agentFill)
    }
  // The width is fixed before the fill and padding. On a 300dp column the bubble is 270dp and its
  // text area is 250dp.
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
