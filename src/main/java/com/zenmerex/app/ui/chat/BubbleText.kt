package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.zenmerex.app.ui.theme.monoFamily
import kotlin.math.ceil

/** Pure helpers shared by the bubble renderer. */
object BubbleText {
  /**
   * The bubble's hugged width in px: the width of [plain] laid out within [maxPx], widened by
   * 3% and rounded up, plus [slackPx] reserved for the date caption.
   */
  fun hugPx(
    measurer: TextMeasurer,
    plain: AnnotatedString,
    style: TextStyle,
    maxPx: Int,
    slackPx: Int,
  ): Int {
    // The width is raised to at least 1 px, since Constraints rejects a negative maxWidth.
    var content = measurer.measure(
      text = withEmojiFont(plain),
      style = style,
      constraints = Constraints(maxWidth = maxPx.coerceAtLeast(1)),
    ).size.width
    // Rounding happens before the slack is added. For example, 200 px becomes 206, and 201 px
    // becomes ceil(207.03) = 208.
    content = ceil(content * 1.03f).toInt()
    return content + slackPx
  }

  fun isPlain(md: String): Boolean = MessagePresentation.isPlain(md)

  // Line-leading block syntax (tables, fences, lists, headings, quotes, rules) that needs the
  // full markdown renderer.
  private val block =
    Regex("""(?m)^\s*(\||```|~~~|[-*+] |\d+[.)] |#{1,6} |>|---\s*$|\*\*\*\s*$)""")

  // The inline spans [plain] can style, matched left to right: bold, strikethrough, code, links
  // and italics. The intraword guards keep `snake_case` or `a * b * c` from turning into italics.
  private val inline =
    Regex("""\*\*(.+?)\*\*|__(.+?)__|~~(.+?)~~|`([^`]+)`|\[([^\]]+)]\([^)]*\)|(?<![A-Za-z0-9_*])\*(?!\s)(.+?)(?<!\s)\*(?![A-Za-z0-9_*])|(?<![A-Za-z0-9_])_(?!\s)(.+?)(?<!\s)_(?![A-Za-z0-9_])""")

  /**
   * The styled plain-text fast path, or null when [md] contains block syntax, images or
   * display math and needs the full markdown renderer.
   */
  fun plain(md: String): AnnotatedString? {
    // "![" is markdown image syntax, which this fast path can't render.
    if (block.containsMatchIn(md) || "![" in md) return null
    // Inline math stays on this path; only display formulas need the full renderer.
    if (MarkdownMath.formulas(md).any { it.display }) return null
    return buildAnnotatedString {
      var at = 0
      for (m in inline.findAll(md)) {
        // Text between matches is copied as written, and the markers themselves are dropped.
        append(md.substring(at, m.range.first))
        val g = m.groupValues
        when {
          g[1].isNotEmpty() -> { pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); append(g[1]); pop() }
          g[2].isNotEmpty() -> { pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); append(g[2]); pop() }
          // Strikethrough drops its tildes but the text gets no style.
          g[3].isNotEmpty() -> append(g[3])
          // Ligatures and contextual alternates are turned off so code shows exactly the
          // characters typed.
          g[4].isNotEmpty() -> { pushStyle(SpanStyle(fontFamily = monoFamily, fontFeatureSettings = "liga 0, calt 0")); append(g[4]); pop() }
          // Links keep only their label, in semi-bold, and the target is discarded.
          g[5].isNotEmpty() -> { pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold)); append(g[5]); pop() }
          g[6].isNotEmpty() -> { pushStyle(SpanStyle(fontStyle = FontStyle.Italic)); append(g[6]); pop() }
          g[7].isNotEmpty() -> { pushStyle(SpanStyle(fontStyle = FontStyle.Italic)); append(g[7]); pop() }
        }
        // range.last is inclusive, hence the + 1.
        at = m.range.last + 1
      }
      // This is the text after the last match, or the whole string when nothing matched.
      append(md.substring(at))
    }
  }

  /**
   * What the copy action puts on the clipboard: the markdown through [RichCopy.of] when
   * [markdown] is set, otherwise the text as written. By default, text that is already plain
   * copies as written.
   */
  fun clip(
    text: String,
    markdown: Boolean = !isPlain(text),
  ): RichCopy.Clip =
    if (markdown) RichCopy.of(text) else RichCopy.asWritten(text)
}
