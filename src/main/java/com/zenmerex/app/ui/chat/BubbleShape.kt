package com.zenmerex.app.ui.chat

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Chat bubble drawn as one continuous contour, with a tail at the bottom outer corner when
 * [tailed]. Edges shared with neighbouring bubbles of the same [group] use the tighter radius.
 */
@Immutable
class BubbleShape(
  private val mine: Boolean,
  private val group: BubbleGroup,
  private val tailed: Boolean = !group.bottom,
) : Shape {
  override fun createOutline(
    size: Size,
    layoutDirection: LayoutDirection,
    density: Density,
  ): Outline {
    val w = size.width
    val h = size.height
    val tail = with(density) { bubbleTail.toPx() }
    val body = w - tail
    // Caps each corner radius at half the body's narrower side, so opposite corners never overlap.
    // For example, w=100, tail=8 and h=30 give maxR = min(92, 30) / 2 = 15.
    val maxR = min(w - tail, h) / 2f
    val outer = min(with(density) { Round.toPx() }, maxR) // outer body corners
    val topIn = min(with(density) { Tight.toPx() }, maxR) // inner corner when grouped with the bubble above
    val bottomIn = topIn // inner corner when grouped with the bubble below
    val top = if (group.top) topIn else outer
    // A tailed bubble's bottom outer corner stays square because the tail replaces it.
    val bottom = if (tailed) 0f else if (group.bottom) bottomIn else outer
    // The tail leaves the body edge [tipY] above the bottom and curves out to a tip at full
    // width on the bottom edge.
    val tipY = min(with(density) { TailRise.toPx() }, h - top)
    val tipOut = tail * 0.45f

    val p = Path().apply {
      // The contour starts just past the top-left corner and runs along the top edge, down the
      // tail side, across the bottom and up. x() mirrors it for bubbles that aren't the user's
      // own.
      moveTo(x(w, outer), 0f)
      lineTo(x(w, body - top), 0f)
      corner(w, body - top, 0f, body, 0f, body, top)
      if (tailed) {
        lineTo(x(w, body), h - tipY)
        // The tip lands at x = w on the bottom edge, which is outside the body by the full tail
        // width.
        cubicTo(x(w, body), h - tipY * 0.3f, x(w, body + tipOut), h, x(w, w), h)
      } else {
        lineTo(x(w, body), h - bottom)
        corner(w, body, h - bottom, body, h, body - bottom, h)
      }
      lineTo(x(w, outer), h)
      corner(w, outer, h, 0f, h, 0f, h - outer)
      lineTo(x(w, 0f), outer)
      corner(w, 0f, outer, 0f, 0f, outer, 0f)
      close()
    }
    return Outline.Generic(p)
  }

  /**
   * Rounded-corner approximation of this outline for effects that can't trace the custom
   * path: grouped corners use the tight radius and the tailed corner goes square.
   */
  fun glassFrame(): RoundedCornerShape {
    val topIn = if (group.top) Tight else Round
    val bottomIn = if (tailed) 0.dp else if (group.bottom) Tight else Round
    return if (mine) {
      RoundedCornerShape(topStart = Round, topEnd = topIn, bottomEnd = bottomIn, bottomStart = Round)
    } else {
      RoundedCornerShape(topStart = topIn, topEnd = Round, bottomEnd = Round, bottomStart = bottomIn)
    }
  }

  override fun equals(other: Any?): Boolean =
    other is BubbleShape && other.mine == mine && other.group == group && other.tailed == tailed

  /**
   * Built from the same three fields as equals, so equal shapes hash equally.
   */
  override fun hashCode(): Int = (if (mine) 1 else 0) + 2 * group.hashCode() + if (tailed) 7 else 0

  // Mirrors x horizontally for bubbles that aren't the user's own.
  private fun x(w: Float, v: Float) = if (mine) v else w - v

  // Quarter-circle-like cubic from (fx, fy) to (tx, ty) around the control corner (cx, cy).
  private fun Path.corner(w: Float, fx: Float, fy: Float, cx: Float, cy: Float, tx: Float, ty: Float) {
    // 0.5523 is the usual cubic Bezier factor for approximating a quarter circle.
    val k = 0.5523f
    cubicTo(x(w, fx + (cx - fx) * k), fy + (cy - fy) * k, x(w, tx + (cx - tx) * k), ty + (cy - ty) * k, x(w, tx), ty)
  }
}
