package com.zenmerex.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.generated.resources.Res
import com.zenmerex.app.generated.resources.action_close
import com.zenmerex.app.platform.Tooltip
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import org.jetbrains.compose.resources.stringResource

/**
 * `label` serves as both the tooltip text and the icon's content description.
 */
internal data class ViewerAction(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)

/**
 * Canvas over a scrim, sized to fill the window. A frame wider than 2:1
 * gets a full-width bar, a tighter one a floating card. `chrome` supplies
 * the bar's drag area. `words` fills the bar's remaining width, `more`
 * is pinned to its end; `caption` and `actions` show on the card.
 */
@Composable
internal fun ViewerFrame(
    onClose: () -> Unit,
    chrome: ViewerChrome? = null,
    content: @Composable BoxScope.() -> Unit,
    words: @Composable (Modifier) -> Unit = {},
    more: @Composable () -> Unit = {},
    caption: String? = null,
    actions: List<ViewerAction> = emptyList(),
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.85f)),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .fillMaxHeight(0.9f),
        ) {
            // Dp divided by Dp gives a plain Float. A 1800×800 dp frame gives 2.25 and gets the
            // bar; 1000×800 gives 1.25 and gets the card. Both axes are cut to 90% of the window,
            // so the ratio is the window's own.
            val wide = maxWidth / maxHeight > 2f
            val barColor = MaterialTheme.colorScheme.scrim
            val ink = MaterialTheme.colorScheme.inverseOnSurface
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .viewerChrome(chrome, wide),
                contentAlignment = Alignment.TopCenter,
            ) {
                // In wide mode `content` is composed twice: once filling the frame, and again
                // bottom-aligned, clipped and consuming touches. Any `content` passed in must
                // tolerate being shown twice.
                if (wide) Box(Modifier.fillMaxSize(), content = content)
                else ClipToBounds {
                    Box(Modifier.fillMaxSize().consumeTouches(), content = content)
                }
                if (wide) Box(
                    Modifier.matchParentSize().clipToBounds(),
                    contentAlignment = Alignment.BottomCenter,
                ) { Box(Modifier.consumeTouches(), content = content) }
                // The bar is composed after the content, so the Box draws it on top.
                if (wide) TopBar(chrome, barColor, onClose, ink, words, more)
                else CardBar(words, caption, actions, more, ink)
            }
        }
    }
}

@Composable
private fun TopBar(
    chrome: ViewerChrome?,
    barColor: Color,
    onClose: () -> Unit,
    ink: Color,
    words: @Composable (Modifier) -> Unit,
    more: @Composable () -> Unit,
) {
    // With `chrome` set, the drag area holds only the close button, so `words` and `more` are not
    // shown in this branch.
    if (chrome != null) {
        chrome.DragArea {
            CircleButton(onClose, barColor, ink) {
                Icon(Icons.Default.Close, stringResource(Res.string.action_close), tint = ink)
            }
        }
    } else {
        Row(
            Modifier.fillMaxWidth().background(barColor).statusBarsPadding().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClose) {
                Icon(Icons.Default.Close, stringResource(Res.string.action_close), tint = ink)
            }
            // The weight takes up all the width left over, which pins `more` to the row's end.
            words(Modifier.weight(1f).padding(start = 4.dp))
            more()
        }
    }
}

/** The card's controls: the words field, an optional caption, then the actions and `more`. */
@Composable
private fun CardBar(
    words: @Composable (Modifier) -> Unit,
    caption: String?,
    actions: List<ViewerAction>,
    more: @Composable () -> Unit,
    ink: Color,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        words(Modifier)
        // With a null caption nothing is drawn. A long one is cut with an ellipsis after three
        // lines.
        caption?.let { c ->
            AppText(
                c,
                color = ink,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            actions.forEach { a ->
                Tooltip(a.label) {
                    IconButton(a.onClick) {
                        Icon(a.icon, a.label, tint = ink)
                    }
                }
            }
            more()
        }
    }
}

/** The translation toggle and its one-line target field. */
@Composable
internal fun TranslateRow(c: TranslateControl, ink: Color) {
    // The requester is remembered so the field and the focus request use the same instance across
    // recompositions.
    val focus = remember { FocusRequester() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Tooltip(stringResource(c.hint)) {
            IconButton(c.onToggle) {
                Icon(Icons.Default.Translate, stringResource(c.hint), tint = ink)
            }
        }
        // The field shows only while the toggle is on and translation is available. Otherwise only
        // the toggle button remains.
        if (c.on && c.available) {
            val colors = TextFieldDefaults.colors(
                focusedTextColor = ink,
                unfocusedTextColor = ink,
                cursorColor = ink,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = ink,
                unfocusedIndicatorColor = ink.copy(alpha = 0.5f),
            )
            // The field is given an empty container and 6 dp vertical padding, which keeps it
            // compact inside the bar.
            BasicTextField(
                value = c.target,
                onValueChange = c.onTarget,
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(color = ink),
                cursorBrush = SolidColor(ink),
                interactionSource = remember { MutableInteractionSource() },
                decorationBox = { inner ->
                    TextFieldDefaults.DecorationBox(
                        value = c.target, innerTextField = inner, visualTransformation = VisualTransformation.None,
                        singleLine = true, enabled = true, interactionSource = remember { MutableInteractionSource() },
                        colors = colors,
                        contentPadding = PaddingValues(start = 12.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
                        container = {},
                    )
                },
                modifier = Modifier.widthIn(max = 220.dp).padding(end = 4.dp).focusRequester(focus),
            )
            // Keyed on Unit, this runs once each time the field enters composition. Turning the
            // toggle on therefore moves focus into the field. It runs after composition, so
            // `focusRequester` is already attached.
            LaunchedEffect(Unit) { focus.requestFocus() }
        }
    }
}
