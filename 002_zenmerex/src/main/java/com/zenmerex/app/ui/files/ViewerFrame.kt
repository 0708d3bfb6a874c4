package com.zenmerex.app.ui.files

// Left out of the build: a second ViewerFrame (a floating card over a scrim, for a caller that no
// file has) and the translation row of a TranslateControl that no file declares.

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.OpenInNew
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.IconButton
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.ui.AppText
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.generated.resources.Res
import com.zenmerex.app.generated.resources.action_close
import com.zenmerex.app.platform.Tooltip
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.HorizontalDivider
import com.zenmerex.app.ui.CircleButton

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
