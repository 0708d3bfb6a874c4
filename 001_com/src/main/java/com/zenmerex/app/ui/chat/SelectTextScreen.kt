/*
 * Shows a message body full-screen in a dialog so its text can be selected. SelectTextScreen picks
 * the selection wrapper: QuoteSelection when the body has onAsk, otherwise RichSelectionCopy. Both
 * wrappers hold the same Page, which stacks a title bar with a back button over a scrollable
 * column. BodyText turns markdown into an AnnotatedString through RichCopy and passes it through
 * ExtendedSpans. The same ExtendedSpans instance then receives the text layout and draws the
 * inline-code backgrounds behind the text. headingStyle maps a heading level to a font size and
 * weight.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.platform.DialogSystemBars
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.monoStyle
import com.mikepenz.markdown.compose.extendedspans.ExtendedSpans
import com.mikepenz.markdown.compose.extendedspans.drawBehind

/**
 * Полноэкранное окно «Выбрать текст» — на всю ширину: заголовок с возвратом, под ним
 * прокручиваемый текст с выделением. Открывается диалогом поверх экрана; «назад»/кнопка
 * закрывают окно.
 */
@Composable
fun SelectTextScreen(
    body: MessageBody,
    onClose: () -> Unit,
) {
    // The system back/dismiss request and the toolbar arrow both call onClose, so either one
    // leaves the screen.
    Dialog(onDismissRequest = onClose, properties = fullScreenDialogProperties()) {
        // На полном экране цвет системных иконок всегда от светлоты сцены.
        DialogSystemBars(MaterialTheme.colorScheme.background.luminance() > 0.5f)
        // Если у тела есть onAsk — выделенный отрывок передаётся ему, окно при этом закрывается.
        val onAsk = body.onAsk
        // onAsk is read once into a local, so the null check and the later call use the same
        // function value.
        if (onAsk != null) {
            // onClose runs before onAsk, so the dialog is already being dismissed when the
            // selected fragment is handed on.
            QuoteSelection(
                onAsk = { fragment ->
                    onClose()
                    onAsk(fragment)
                },
            ) { Page(body, onClose) }
        } else {
            // Without onAsk, the same Page is wrapped in RichSelectionCopy instead.
            RichSelectionCopy { Page(body, onClose) }
        }
    }
}

@Composable
private fun Page(body: MessageBody, onClose: () -> Unit) {
Surface(
    modifier = Modifier.fillMaxSize(),
    color = MaterialTheme.colorScheme.background,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The bar takes the top and horizontal safe-drawing insets, and the content column below
        // takes the bottom and horizontal ones. Each inset is therefore applied once across the
        // two.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            AppText(
                "Текст сообщения",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // weight(1f) gives the scroll area all the height left under the bar. The insets are
        // applied before verticalScroll, so they shrink the viewport, while the 20/16 dp padding
        // after it scrolls with the text.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The width is capped at 760 dp, and the parent centers horizontally. On a wider
            // window the text stays a centered column instead of stretching edge to edge.
            SelectionContainer(modifier = Modifier.widthIn(max = 760.dp)) {
                BodyText(body)
            }
        }
    }
}
}

/** Текст тела: Markdown переводится в стили, иначе текст показывается как есть. */
@Composable
private fun BodyText(body: MessageBody) {
    val style = MaterialTheme.typography.bodyLarge
    val colors = LocalExtraColors.current
    val scheme = MaterialTheme.colorScheme
    // This is kept without keys, so one ExtendedSpans instance lives across recompositions.
    // drawBehind and onTextLayout must share that same instance.
    val spans = remember { ExtendedSpans(inlineCodePainter()) }
    val spanned =
        remember(body, colors, scheme) {
            val mono = monoStyle.toSpanStyle().copy(color = colors.codeText, background = colors.codeBackground)
            spans.extend(
                if (body.markdown) {
                    RichCopy.toStyled(
                        markdownText = body.text,
                        look =
                            RichCopy.Look(
                                bold = SpanStyle(fontWeight = FontWeight.Bold),
                                italic = SpanStyle(fontStyle = FontStyle.Italic),
                                strikethrough = SpanStyle(textDecoration = TextDecoration.LineThrough),
                                code = mono,
                                link = SpanStyle(color = colors.link, textDecoration = TextDecoration.Underline, fontWeight = FontWeight.SemiBold),
                                heading = { headingStyle(it) },
                                codeBlock = mono,
                                label = SpanStyle(color = scheme.onSurfaceVariant),
                                spoiler = SpanStyle(fontWeight = FontWeight.Bold),
                                spoilerJoin = " · ",
                            ),
                    )
                } else {
                    AnnotatedString(body.text)
                },
            )
        }
    // drawBehind paints the extended span decorations using the layout that spans.onTextLayout
    // records from AppText below.
    val textModifier = Modifier.fillMaxWidth().drawBehind(spans)
    AppText(
        text = spanned,
        modifier = textModifier,
        style = style,
        color = scheme.onSurface,
        onTextLayout = spans::onTextLayout,
    )
}

/**
 * The level must be between 1 and 6, since it indexes a six-entry list as level - 1; any other
 * value throws. For example, level 1 gives 23 sp bold and level 5 gives 16 sp semibold.
 */
private fun headingStyle(level: Int): SpanStyle {
    val sizes = listOf(23, 20, 18, 16, 16, 16)
    return SpanStyle(fontSize = sizes[level - 1].sp, fontWeight = if (level <= 4) FontWeight.Bold else FontWeight.SemiBold)
}
