/*
 * Renders a clickable, rounded hint card whose text scrolls vertically inside fixed padding, with
 * an optional bold title line above the body. Each time the text is laid out, the card's content
 * height in dp is passed to onHeight so a caller can size the card. The scroll position resets
 * whenever the text changes, and a scrollbar is drawn only when the text overflows.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.floatingGlass
import kotlin.math.ceil

@Composable
fun FloatingHintContent(
    text: String,
    onHeight: (Int) -> Unit = {},
    title: String? = null,
    onClick: () -> Unit = {},
) {
    val density = LocalDensity.current
    val verticalPadding = 12.dp
    // This is the combined top and bottom padding in pixels: at density 1.5, 12dp rounds to 18px,
    // so the total is 36px.
    val verticalPaddingPx = with(density) { verticalPadding.roundToPx() * 2 }
    // Keyed on the text so the scroll position starts fresh for each new hint.
    key(text) {
        val scrollState = rememberScrollState()
        val shape = RoundedCornerShape(18.dp)
        Surface(
            modifier = Modifier.floatingGlass(shape, 0.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            Box(modifier = Modifier.clickable(onClick = onClick), contentAlignment = Alignment.CenterStart) {
                // Padding comes before verticalScroll, so the padding stays fixed around the
                // scrolling viewport instead of scrolling with the text.
                Box(
                    modifier = Modifier
                        .padding(verticalPadding)
                        .verticalScroll(scrollState),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Reports the content height, including padding, in dp.
                    val measure = remember(onHeight, verticalPaddingPx, density) {
                        { layout: TextLayoutResult ->
                            onHeight(ceil((layout.size.height + verticalPaddingPx) / density.density).toInt())
                        }
                    }
                    // Both branches pass the same callback, which converts pixels to dp and rounds
                    // up: a 101px text layout plus 36px is 137px, and 137 / 1.5 = 91.33 becomes
                    // 92dp.
                    if (title == null) {
                        AppText(text = text, fontSize = 13.5.sp, lineHeight = 18.sp, onTextLayout = measure)
                    } else {
                        Text(
                            text = buildAnnotatedString {
                                // The title uses 13sp bold, and the newline starts the body on its
                                // own line; the body inherits the Text's 13.5sp.
                                pushStyle(SpanStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold))
                                append(title)
                                pop()
                                append("\n")
                                append(text)
                            }, fontSize = 13.5.sp, lineHeight = 18.sp, onTextLayout = measure)
                    }
                }
                // maxValue is 0 when the text fits inside the viewport, so the scrollbar is added
                // only when there is something to scroll.
                if (scrollState.maxValue > 0) {
                    VerticalScrollbarFor(
                        scrollState,
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = 6.dp, end = 3.dp, bottom = 6.dp),
                    )
                }
            }
        }
    }
}
