package com.zenmerex.app.core.model

import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.core.text.RichCopy

/**
 * Classifies message text as plain or formatted, builds text previews and counts
 * emoji-only messages.
 */
object MessagePresentation {

  /**
   * Line-start markers: tables, code fences, list items, headings, quotes and thematic breaks.
   */
  private val block = Regex("""(?m)^\s*(\||```|~~~|[-*+] |\d+[.)] |#{1,6} |>|---\s*$|\*\*\*\s*$)""")

  /**
   * Single * or _ emphasis needs non-word neighbours, so snake_case names and 2*3*4 stay plain.
   */
  private val inline = Regex(
    "\\*\\*(.+?)\\*\\*|__(.+?)__|~~(.+?)~~|`([^`]+)`|" +
      "\\[([^\\]]+)]\\([^)]*\\)|" +
      "(?<![A-Za-z0-9_*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![A-Za-z0-9_*])|" +
      "(?<![A-Za-z0-9_])_(?!\\s)(.+?)(?<!\\s)_(?![A-Za-z0-9_])",
  )

  // Backslash escapes, entities, autolinks, HTML tags, setext underlines and indented code.
  private val markup = Regex(
    "(?m)\\\\[!-/:-@\\[-`{-~]|" +
      "&(?:#\\d{1,7}|#[xX][0-9a-fA-F]{1,6}|[A-Za-z][A-Za-z0-9]{1,31});|" +
      "<[A-Za-z][A-Za-z0-9+.-]{1,31}:[^\\s<>]*>|" +
      "<[^\\s<>@]+@[^\\s<>@]+\\.[^\\s<>@]+>|" +
      "</?[A-Za-z][A-Za-z0-9-]*(?:\\s[^<>]*)?/?>|" +
      "^ {0,3}=+\\s*$|" +
      "^(?: {4}|\\t)[ \\t]*\\S",
  )

  /** True only when the markdown source has no formatting seen by Markdown or copy text. */
  fun isPlain(markdown: String): Boolean =
    markdown.isNotBlank() &&
      !block.containsMatchIn(markdown) &&
      !inline.containsMatchIn(markdown) &&
      !markup.containsMatchIn(markdown) &&
      !markdown.contains("![") && !MarkdownMath.has(markdown)

  /** Plain text of the message, with runs of blank lines collapsed. */
  fun plainWords(markdown: String): String =
    (if (isPlain(markdown)) markdown else RichCopy.plainWords(markdown))
      .replace(Regex("\\n{3,}"), "\n\n").trim()

  /** Single-line preview of at most [max] characters, or null when blank. */
  fun preview(text: String, max: Int = 240, markdown: Boolean = true): String? {
    // Throws IllegalArgumentException for zero or negative max.
    require(max > 0)
    val source = if (markdown) plainWords(text) else text
    return source.replace(Regex("\\s+"), " ").trim().take(max).takeIf { it.isNotBlank() }
  }

  private const val ZWJ = 0x200D

  /** Number of emoji clusters (1..3) when a short text is only emoji, otherwise 0. */
  fun emojiCount(text: String): Int {
    val s = text.trim()
    // Anything longer than 40 chars is never treated as emoji-only.
    if (s.isEmpty() || s.length > 40) return 0
    var clusters = 0
    var joined = false
    var ri = false
    var i = 0
    while (i < s.length) {
      val cp = s.codePointAt(i); i += Character.charCount(cp)
      // A zero-width joiner merges the next emoji into the current cluster, so a joined family
      // sequence counts as 1.
      if (cp == ZWJ) { joined = true; continue }
      // Variation selectors, skin tones, keycap marks, tag characters and whitespace add no
      // cluster.
      if (cp == 0xFE0F || cp == 0xFE0E || cp in 0x1F3FB..0x1F3FF || cp == 0x20E3 ||
        cp in 0xE0020..0xE007F || Character.isWhitespace(cp)
      ) continue
      if (!isEmoji(cp)) return 0
      // Two regional indicators in a row form one flag cluster.
      val pair = ri && cp in 0x1F1E6..0x1F1FF
      if (!joined && !pair) clusters++
      ri = cp in 0x1F1E6..0x1F1FF && !pair
      joined = false
    }
    // Four or more clusters count as 0, the same as text that is not emoji-only.
    return if (clusters in 1..3) clusters else 0
  }

  private fun isEmoji(cp: Int): Boolean = cp in 0x1F000..0x1FAFF ||
    cp in 0x2600..0x27BF || cp in 0x2B00..0x2BFF ||
    cp in 0x1F1E6..0x1F1FF || cp == 0x00A9 || cp == 0x00AE ||
    cp == 0x203C || cp == 0x2049 || cp in 0x2190..0x21FF ||
    cp in 0x2300..0x23FF || cp in 0x25A0..0x25FF || cp == 0x2122 ||
    cp == 0x2139 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299
}
