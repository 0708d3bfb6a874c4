package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Gap kept between the menu and the screen edge. */
private val MENU_MARGIN = 48.dp
/**
 * Added to the planned menu height and to the margins checked below the anchor.
 */
private val MENU_PADDING = 16.dp

/**
 * Wraps [content] in a message area: a long press opens a dropdown with [actions] and the reaction
 * row, a double tap sends the quick reaction, and [LocalAttachmentMenu] lets the content open the
 * same menu with actions of its own.
 */
@Composable
fun PhoneMessageMenuArea(
    actions: List<MessageAction>,
    modifier: Modifier,
    reactions: ReactionPick?,
    body: MessageBody?,
    content: @Composable () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    // Updated state lets the remembered menu object and the never-restarted tap detector read the
    // current pick without being recreated.
    val pick by rememberUpdatedState(reactions)
    // Read at click time, so a changed preference applies at once.
    val prefs = LocalDisplayPrefs.current
    // Same reason: pointerInput(Unit) never restarts, so it must read the preference through this
    // state.
    val quick by rememberUpdatedState(prefs.quickReaction)
    val selectText = LocalSelectText.current
    val haptic = LocalHapticFeedback.current

    // Actions the content added for the menu currently being opened.
    var extras by remember { mutableStateOf<List<MessageAction>>(emptyList()) }

    // Declared before [attachmentMenu] closes over it: seeded with a no-op, then replaced by
    // [onPlace] once it exists.
    var openMenu by remember { mutableStateOf<(List<MessageAction>) -> Unit>({ _: List<MessageAction> -> }) }
    // Only haptic is a key. pick, quick and openMenu are all read at call time.
    val attachmentMenu = remember(haptic) {
        object : AttachmentMenu {
            override fun open(actions: List<MessageAction>) {
                extras = actions
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // The opening actions are passed on so the height estimate counts them.
                openMenu(actions)
            }

            override fun prepare(actions: List<MessageAction>) {
                // Nothing to prepare here.
            }

            /**
             * Read at each access, so this is null whenever no reaction pick is given.
             */
            override val react: (() -> Unit)?
                get() {
                    val p = pick ?: return null
                    return { p.quick(quick) }
                }
        }
    }

    // Vertical position where the last press in this area started.
    var pressY by remember { mutableFloatStateOf(0f) }

    // The bubble's coordinates, updated after each layout.
    val bubble = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Scrolls the bubble so the menu has room beside it.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    // The slice the menu may be drawn into — the menu's own box is sized to it, so where the box
    // lands is where its top edge lands. Null when the menu anchors on the whole bubble.
    var slice by remember { mutableStateOf<MenuBeside.Slice?>(null) }
    // The menu's anchor box, once it has been placed.
    var anchor by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The menu's last measured height.
    var menuHeight by remember { mutableIntStateOf(0) }

    val density = LocalDensity.current
    // Margin plus padding in px, counted below the anchor when choosing the menu's direction.
    val margins = with(density) { MENU_MARGIN.roundToPx() + MENU_PADDING.roundToPx() }
    // System bar heights; the bottom one is never taken as less than [NAV_BAR].
    val bars = WindowInsets.systemBars
    val barTop = bars.getTop(density)
    // Even with a zero bottom inset, NAV_BAR is still reserved.
    val barBottom = maxOf(bars.getBottom(density), with(density) { NAV_BAR.roundToPx() })

    // The selectable summary is offered only when both ends exist: a body to copy and a host to
    // put it in.
    val canSelect = body != null && body.text.isNotBlank() && selectText != null

    // Plans where the menu goes, scrolls the bubble into view if the plan asks for it, then opens
    // the menu.
    val onPlace = remember<(List<MessageAction>) -> Unit>(
        density, bubble, scope, reactions, actions, canSelect, barTop, barBottom, requester,
    ) {
        { opening ->
            // The estimate only stands in until the real height has been measured at least once.
            val estimate = with(density) {
                // The estimate covers the content's extras together with the area's own actions.
                MenuBeside.estimate(
                    reactions,
                    withAttachment(opening, actions),
                    canSelect,
                ).roundToPx()
            }
            // Coordinates of a detached bubble are stale. Without them the plan is null, the slice
            // clears and the menu opens in place.
            val at = bubble[0]?.takeIf(LayoutCoordinates::isAttached)
            val plan = at?.let {
                with(density) {
                    // Positions are measured from below the top bar, and the usable height leaves
                    // out both bars. Until the menu has been measured, menuHeight is 0 and the
                    // estimate decides. For example, an estimate of 300 px plus 16 dp of padding
                    // at density 2 plans for 332 px.
                    MenuBeside.plan(
                        it.positionInRoot().y - barTop,
                        it.size.height.toFloat(),
                        pressY,
                        maxOf(estimate, menuHeight) + MENU_PADDING.toPx(),
                        it.findRootCoordinates().size.height.toFloat() - barTop - barBottom,
                        MENU_MARGIN.toPx(),
                        CHAT_CHROME.toPx(),
                        MIN_SLICE.toPx(),
                    )
                }
            }
            // The slice is set before the menu opens, so the anchor box is already resized when
            // the dropdown first lays out.
            slice = plan?.slice
            val reveal = plan?.reveal
            if (reveal == null) {
                menu = true
            } else {
                // The menu opens only after the scroll ends, so it anchors on the bubble's new
                // position. If this scope is cancelled first, the menu stays shut.
                scope.launch {
                    requester.bringIntoView(reveal)
                    menu = true
                }
            }
        }
    }.also { openMenu = it }

    // Shrinks the bubble slightly while its menu is open.
    val pressScale by animateFloatAsState(
        targetValue = if (menu) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "press",
    )

    Box(
        // Sees the press and nothing else. Never consumes, so the tap detector below still
        // receives its events.
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false records the press even when the bubble's own detectors
                // have consumed it.
                pressY = awaitFirstDown(requireUnconsumed = false).position.y
            }
        },
    ) {
        Box(
            modifier = modifier
                .bringIntoViewRequester(requester)
                .onGloballyPositioned { bubble[0] = it }
                .graphicsLayer {
                    // onGloballyPositioned sits before this layer, so bubble[0] keeps the unscaled
                    // box that the plan measures.
                    scaleX = pressScale
                    scaleY = pressScale
                }
                .pointerInput(Unit) {
                    // onLongPress passes extras, which is empty unless the content opened the menu
                    // and it has not yet closed.
                    detectTapGestures(
                        onDoubleTap = { pick?.quick(quick) },
                        onLongPress = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            openMenu(extras)
                        },
                    )
                },
        ) {
            CompositionLocalProvider(LocalAttachmentMenu provides attachmentMenu, content)
        }
        // The overlay covers the bubble, so with no slice the anchor is the whole bubble.
        Box(Modifier.matchParentSize()) {
            // A box sized to the slice and nothing more, so this edge is exactly the edge the menu
            // hangs from. With no slice it is the bubble box.
            Box(
                modifier = slice.let { s ->
                    if (s == null) {
                        Modifier.matchParentSize()
                    } else {
                        with(density) {
                            Modifier
                                .fillMaxWidth()
                                .offset { IntOffset(0, s.top.roundToInt()) }
                                .height(s.height.toDp())
                        }
                    }
                }.onGloballyPositioned { anchor = it },
            ) {
                val close = remember {
                    {
                        menu = false
                        // Otherwise the next menu would show this one's leftover actions.
                        extras = emptyList()
                    }
                }
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = close,
                ) {
                    // Before the anchor is first placed this is false. For example, with the
                    // anchor bottom at 1800 px in a 2400 px root, a 400 px menu, 128 px of margins
                    // and a 96 px bar, 1800 + 624 = 2424 > 2400, so the menu opens upwards and the
                    // reaction row goes below it.
                    val emojiBelow = anchor?.let { opensUpwards(it, menuHeight + margins + barBottom) } ?: false
                    ReactionMenu(
                        reactions,
                        close,
                        Modifier.onSizeChanged { menuHeight = it.height },
                        emojiBelow,
                    ) {
                        @Composable
                        fun item(a: MessageAction) {
                            // Unspecified keeps the item's default color for ordinary actions.
                            val danger = if (a.danger) MaterialTheme.colorScheme.error else Color.Unspecified
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        AppText(a.label, color = danger, maxLines = 1)
                                        a.hint?.let {
                                            AppText(
                                                it,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                },
                                onClick = remember(a) {
                                    {
                                        // Closing first means that if the action reopens the menu,
                                        // the extras it sets are not wiped by this close.
                                        close()
                                        a.onClick()
                                    }
                                },
                                leadingIcon = {
                                    if (a.danger) {
                                        Icon(a.icon, contentDescription = null, tint = danger)
                                    } else {
                                        Icon(a.icon, contentDescription = null)
                                    }
                                },
                                enabled = a.enabled,
                            )
                        }

                        // Regular actions first, then "select text", then the dangerous ones.
                        val items = withAttachment(extras, actions)
                        items.filterNot { it.danger }.forEach { item(it) }
                        // Same condition as canSelect.
                        if (body != null && body.text.isNotBlank() && selectText != null) {
                            DropdownMenuItem(
                                text = { AppText("Select text") },
                                onClick = remember(selectText, body) {
                                    {
                                        menu = false
                                        selectText(body)
                                    }
                                },
                                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                            )
                        }
                        items.filter { it.danger }.forEach { item(it) }
                    }
                }
            }
        }
    }
}

/** Whether [space] px below [anchor] would run past the bottom of the root. */
fun opensUpwards(anchor: LayoutCoordinates, space: Int): Boolean {
    // A detached anchor never opens upwards.
    if (!anchor.isAttached) {
        return false
    }
    // True when the bottom of the anchor plus space passes the root's height.
    return anchor.positionInRoot().y + anchor.size.height + space > anchor.findRootCoordinates().size.height
}

/** Height of the chat chrome the menu plan keeps clear of. */
private val CHAT_CHROME = 160.dp

/** The least bottom inset reserved for the navigation bar. */
private val NAV_BAR = 48.dp

/** Smallest slice the menu may be drawn into. */
private val MIN_SLICE = 72.dp
