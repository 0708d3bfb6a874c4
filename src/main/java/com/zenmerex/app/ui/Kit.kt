/*
 * Collects small shared UI pieces: text wrappers, type styles, placeholders, status dots,
 * whole-word line breaking, colours and shapes, and helpers for composition timing. The AppText
 * overloads map their duplicate parameter names onto one Material Text call. WholeWordsText breaks
 * lines itself through wholeWordLines, stores the measured layout during layout, and paints it in
 * drawBehind. rememberArmed, LateProgress and CoversScene tie state to entering and leaving the
 * composition.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.groupCard
import kotlinx.coroutines.delay

/**
 * Текст приложения: обёртка над Material [Text]. Несколько имён параметров ([weight], [size],
 * [align], [family], [textStyle], [boldMaterial]) — второе написание тех же настроек; [muted]
 * красит текст приглушённым цветом темы.
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
    autoSize: TextAutoSize? = null,
    weight: FontWeight? = null,
    size: TextUnit = TextUnit.Unspecified,
    align: TextAlign? = null,
    family: FontFamily? = null,
    textStyle: TextStyle? = null,
    boldMaterial: TextStyle? = null,
    muted: Boolean = false,
) {
    // An explicit color wins. Otherwise muted gives the theme's muted colour, and Unspecified lets
    // Text use the style's colour.
    Text(
        text = text,
        modifier = modifier,
        color = color.takeOrElse { if (muted) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified },
        autoSize = autoSize,
        fontSize = if (fontSize != TextUnit.Unspecified) fontSize else size,
        fontStyle = fontStyle,
        fontWeight = fontWeight ?: weight,
        fontFamily = fontFamily ?: family,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign ?: align,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout ?: {},
        style = textStyle ?: boldMaterial ?: style,
    )
}

/** [AppText] для текста с разметкой. */
@Composable
fun AppText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    // Passes every parameter straight through; there are no alternate names here.
    Text(
        text, modifier, color, fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily,
        letterSpacing = letterSpacing, textAlign = textAlign, lineHeight = lineHeight, overflow = overflow,
        softWrap = softWrap, maxLines = maxLines, minLines = minLines, onTextLayout = onTextLayout ?: {},
        style = style,
    )
}

/** Мелкий вспомогательный текст. */
@Composable
fun quietStyle(): TextStyle = MaterialTheme.typography.bodySmall

/** Крупный заголовок страницы. */
@Composable
fun largeTitleStyle(): TextStyle =
    MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)

/** Тесный текст для маленьких мест (кольца, плашки). */
@Composable
fun compactStyle(): TextStyle = MaterialTheme.typography.labelSmall.copy(lineHeight = 12.sp)

/** Пояснение под группой или на пустом месте. */
@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    // The muted colour is passed explicitly, and the small body style is applied.
    AppText(text, modifier, MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
}

/** Абзац текста на странице. */
@Composable
fun TextBlock(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant, modifier: Modifier = Modifier) {
    AppText(
        text, modifier.fillMaxWidth(), color, style = MaterialTheme.typography.bodyMedium,
    )
}

/** Серая полоса на месте текста, который ещё грузится; [label] читает озвучка. */
@Composable
fun TextSkeleton(label: String, modifier: Modifier = Modifier) {
    // The bar is drawn empty, while its semantics carry label as text so screen readers announce
    // it.
    Box(
        modifier
            .fillMaxWidth()
            .height(14.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
            .semantics { text = AnnotatedString(label) },
    )
}

/** Полоса прогресса, которая появляется, только если ждать пришлось дольше [afterMs]. */
@Composable
fun LateProgress(modifier: Modifier = Modifier.fillMaxWidth(), afterMs: Long = 400L) {
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, the delay starts once each time this call enters the composition. A wait
    // shorter than afterMs (400 ms by default) shows nothing at all.
    LaunchedEffect(Unit) {
        delay(afterMs)
        shown = true
    }
    if (shown) LinearProgressIndicator(modifier)
}

/** Цветная точка состояния. */
@Composable
fun StatusDot(color: Color, size: Dp = 8.dp) {
    // The clip comes before the background, so the fill is round.
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** Точка «в сети» ([on]) или «не в сети». */
@Composable
fun StatusDot(on: Boolean) {
    // The online state uses the success green; the offline state uses the theme's outline colour.
    StatusDot(if (on) Succ else MaterialTheme.colorScheme.outline)
}

/** Ширина (px) самого длинного слова [text] в стиле [style]: уже неё строка рвала бы слово. */
fun widestWordWidth(text: String, style: TextStyle, measurer: TextMeasurer): Int =
    text.split(' ', '\n', '\t').filter { it.isNotEmpty() }
        .maxOfOrNull { measurer.measure(it, style, softWrap = false, maxLines = 1).size.width } ?: 0

/**
 * Разбивает [text] на строки только по пробелам: слова укладываются в строку шириной [maxWidth],
 * пока влезают; слово шире строки занимает строку одно и не режется.
 */
internal fun wholeWordLines(text: String, maxWidth: Int, width: (String) -> Int): List<String> {
    // Each paragraph is laid out on its own, so a newline always starts a new line. An empty
    // paragraph adds an empty line, which keeps blank lines.
    val lines = mutableListOf<String>()
    for (paragraph in text.split('\n')) {
        var line = ""
        for (word in paragraph.split(' ').filter { it.isNotEmpty() }) {
            val joined = if (line.isEmpty()) word else "$line $word"
            // The first word of a line is always taken, even when wider than maxWidth. For
            // example, with width as length and maxWidth 10, "ab cd efghijklmno" gives "ab cd" and
            // then "efghijklmno" alone on its line.
            if (line.isEmpty() || width(joined) <= maxWidth) line = joined
            else {
                lines += line
                line = word
            }
        }
        lines += line
    }
    return lines
}

/** Текст, который переносит строки только между словами; не влезшее слово обрезается. */
@Composable
fun WholeWordsText(
    text: String,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // The measurer is remembered, so measuring candidate lines on every layout pass reuses its
    // cache.
    val measurer = rememberTextMeasurer()
    // The colour comes from the color parameter, then from the style, then from the content
    // colour.
    val ink = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    val merged = style.copy(color = ink)
    // This one-slot array carries the layout from the measure block to drawBehind without being
    // state, so writing it does not cause recomposition.
    val laid = remember { arrayOfNulls<TextLayoutResult>(1) }
    Layout(
        content = {},
        modifier = modifier
            .semantics { this.text = AnnotatedString(text) }
            .drawBehind { laid[0]?.let { drawText(it) } },
    ) { _, constraints ->
        val room = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE
        // Each candidate line is measured unwrapped at its true width, so breaks are decided by
        // real text width.
        val lines = wholeWordLines(text, room) { measurer.measure(it, merged, softWrap = false).size.width }
        // softWrap is off, so the lines are exactly those computed. maxLines and overflow then cut
        // the text, and an unbounded width becomes Infinity − 1.
        val result = measurer.measure(
            lines.joinToString("\n"), merged, overflow, softWrap = false, maxLines = maxLines,
            constraints = Constraints(maxWidth = room.coerceAtMost(Constraints.Infinity - 1)),
        )
        // The layout is stored before drawing; drawBehind runs after this and paints the stored
        // result.
        laid[0] = result
        // The size is held within the incoming constraints, so an overlong word is cut off by the
        // parent.
        layout(
            constraints.constrainWidth(result.size.width),
            constraints.constrainHeight(result.size.height),
        ) {}
    }
}

/** Цвет карточек, на которых лежат группы строк. */
@Composable
fun cardColor(): Color = LocalAppTokens.current?.groupCard ?: MaterialTheme.colorScheme.surfaceContainerLow

/** Цвет полей ввода. */
@Composable
fun fieldColor(): Color = LocalAppTokens.current?.field ?: MaterialTheme.colorScheme.surfaceContainerHighest

/** Скругление карточек. */
val cardShape: Shape = RoundedCornerShape(16.dp)

/** Форма таблетки. */
val PillShape: Shape = RoundedCornerShape(percent = 50)

/** Цвета плашки «всё хорошо», срочной ошибки и приглушённых надписей. */
val Succ = Color(0xFF1BAF7A)
/**
 * This is the same colour as Succ, with alpha 0x29 (about 16%), used as the fill behind it.
 */
val SuccBg = Color(0x291BAF7A)
val StatusCritical = Color(0xFFE34948)
val PrimaryDim = Color(0xFF6B7FD7)
val Ink3 = Color(0xFF9B9AA8)

/** Внутри [PlainButtons] кнопки рисуются без тени: они уже лежат на панели меню или листа. */
val LocalPlainButtons = staticCompositionLocalOf { false }

/**
 * Everything inside reads LocalPlainButtons as true; it is false elsewhere.
 */
@Composable
fun PlainButtons(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPlainButtons provides true, content = content)
}

/** Пока этот слой в композиции, сцена под ним знает, что её закрыли ([SceneCovers]). */
@Composable
fun CoversScene() {
    // add runs when this call enters the composition and remove runs when it leaves, so the calls
    // stay paired.
    DisposableEffect(Unit) {
        SceneCovers.add()
        onDispose { SceneCovers.remove() }
    }
}

/**
 * `true` спустя [ms] после того, как сменился [key]: защищает от нажатия, сделанного ещё по
 * прежнему содержимому.
 */
@Composable
fun rememberArmed(key: Any?, ms: Long): State<Boolean> {
    // Keyed on key, so a new key gives a fresh false and restarts the delay. For example, with ms
    // 300 the state turns true 300 ms after each change.
    val armed = remember(key) { mutableStateOf(false) }
    LaunchedEffect(key) {
        delay(ms)
        armed.value = true
    }
    return armed
}

/** Набрана ли фраза [phrase]: без учёта регистра, лишних пробелов и разницы «е» и «ё». */
fun phraseTyped(typed: String, phrase: String): Boolean {
    // Trims, lowercases, replaces ё with е, and collapses whitespace runs to one space. For
    // example, "  Ёлка   зелёная " becomes "елка зеленая".
    fun norm(s: String) = s.trim().lowercase().replace('ё', 'е').split(Regex("\\s+")).joinToString(" ")
    // A blank phrase never matches, not even blank typed text.
    return phrase.isNotBlank() && norm(typed) == norm(phrase)
}

/** Плашка-метка: надпись [text] цвета [ink] на заливке [fill]. */
@Composable
fun Badge(text: String, fill: Color, ink: Color) {
    // Clipping to the pill before filling and padding gives rounded ends. maxLines 1 keeps the
    // badge to one line.
    AppText(
        text, Modifier.clip(PillShape).background(fill).padding(horizontal = 8.dp, vertical = 2.dp),
        ink, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}
