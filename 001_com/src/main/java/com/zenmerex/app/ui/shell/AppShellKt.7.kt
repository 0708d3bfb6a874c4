package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.GlassZone
import com.zenmerex.app.ui.glassHere
import com.zenmerex.app.ui.glassSource
import com.zenmerex.app.ui.glassSurface
import com.zenmerex.app.ui.GlassVeil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

// This file holds part of the AppShellKt class: the layout that places the chat
// beside the menu pane, with its glass veil and surface. The members below are
// declared elsewhere in the class and are used here:
//   private val MenuWidth: Dp
//   @Composable private fun appShellContentListGlass(): ListGlass
//   private fun chatWithMenuRootTab(growTo: MutableState<RootTab?>): RootTab?
//   @Composable private fun chatWithMenuContent(...)

@Composable
private fun chatWithMenuLayout(
    marks: Map<RootTab, Int>,
    controllerSession: State<HappierSession?>,
    chatSpace: Space,
    menuScope: CoroutineScope,
    drawer: DrawerState,
    screen: MutableState<RootTab>,
    historyAsks: State<Int>,
    settingsAsks: MutableIntState,
    settingsStart: MutableState<SettingsSection?>,
    returns: SnapshotStateList<RootTab>,
    space: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    sectionStates: SaveableStateHolder,
    prefs: AppPrefs,
    client: HappierClient,
    tabsFollow: Boolean,
    tabs: MutableState<List<RootTab>?>,
    paneStates: Set<RootTab>,
    onLeave: () -> Unit,
    onLogout: () -> Unit,
    growTo: MutableState<RootTab?>,
    sessions: State<List<HappierSession>>,
    registry: ChatRegistry,
    servers: Servers,
    wide: Boolean,
    railItem: RailItem?,
    attention: Int,
    fullWidth: Dp,
    grow: Animatable<Float, AnimationVector1D>,
    railPlace: MutableState<RailPlacement?>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    panelVisible: MutableState<Boolean>,
    assistantSettings: State<ControllerTerminalSettings?>,
    me: State<FriendProfile?>,
    onInvite: () -> Unit,
    profileRequests: MutableStateFlow<String?>,
    peopleKey: MutableState<Int>,
    inboxCount: Int,
    memoryAsk: MutableState<String?>,
    currentKey: MutableState<Int>,
    filmToOpen: MutableState<String?>,
    gameToOpen: MutableState<String?>,
    plansRequest: MutableState<String?>,
    assistantKey: MutableState<Int>,
) {
    // When false, the Surface gets no glass modifier and paints the plain opaque surface color
    // instead.
    val glass = glassHere()
    // Reading grow.value here recomposes this layout on every animation frame. 0 keeps the menu
    // pane at MenuWidth and 1 stretches it to fullWidth.
    val grown = grow.value
    // For example, with MenuWidth 300dp, fullWidth 900dp and grown 0.5, the width is 600dp.
    val width = lerp(MenuWidth, fullWidth, grown)
    val listGlass = appShellContentListGlass()
    val togetherNow = chatWithMenuRootTab(growTo)
    // The list glass only applies when the tab being grown into is a list tab. Otherwise the tint
    // and opacity stay at the menu defaults.
    val togetherList = if (togetherNow?.list == true) listGlass else null
    val togetherTint = togetherList?.let {
        lerp(MaterialTheme.colorScheme.surface, it.color, grown)
    } ?: MaterialTheme.colorScheme.surface
    val togetherAlpha = if (togetherList != null) {
        // This runs from 0.6 at rest to the list glass minOpacity when fully grown. With
        // minOpacity 0.9 and grown 0.5 it gives 0.75.
        0.6f + (togetherList.minOpacity - 0.6f) * grown
    } else {
        0.6f
    }
    // The corners round off as the pane grows, from 16dp at rest to 0dp at full width. At grown
    // 0.25 they are 12dp. The start corners stay square because the pane sits against the start
    // edge.
    val menuCorner = 16.dp * (1f - grown)
    val shape = RoundedCornerShape(
        topStart = 0.dp,
        bottomStart = 0.dp,
        topEnd = menuCorner,
        bottomEnd = menuCorner,
    )
    Box(contentAlignment = Alignment.TopStart) {
        // The veil is emitted before the glass source box, so it draws beneath the menu pane. It
        // takes the Box size, which the Surface sets.
        if (togetherNow?.list == true) {
            GlassVeil(
                progress = grown,
                modifier = Modifier.matchParentSize(),
                shape = shape,
                chatWidth = fullWidth,
            ) {}
        }
        Box(
            modifier = Modifier.glassSource(refract = 2f),
            contentAlignment = Alignment.TopStart,
        ) {
            Surface(
                modifier = Modifier
                    .width(width)
                    .fillMaxHeight()
                    .then(
                        if (glass) {
                            // This uses the same shape as the Surface, so the glass outline and
                            // the clip of the content match.
                            Modifier.glassSurface(
                                shape = shape,
                                tint = togetherTint,
                                minOpacity = togetherAlpha,
                                zone = GlassZone.Menus,
                            )
                        } else Modifier,
                    ),
                shape = shape,
                color = if (glass) Color.Transparent else MaterialTheme.colorScheme.surface,
            ) {
                // These arguments are positional, so their order must follow chatWithMenuContent's
                // parameters, not this function's. Swapping two values of the same type would
                // still compile.
                chatWithMenuContent(
                    chatSpace,
                    menuScope,
                    drawer,
                    growTo,
                    marks,
                    sectionStates,
                    prefs,
                    client,
                    tabsFollow,
                    tabs,
                    paneStates,
                    onLeave,
                    onLogout,
                    historyAsks,
                    settingsAsks,
                    screen,
                    settingsStart,
                    returns,
                    space,
                    chatOpen,
                    currentKey,
                    peopleKey,
                    assistantKey,
                    registry,
                    servers,
                    wide,
                    railItem,
                    attention,
                    controllerSession,
                    railPlace,
                    askedHere,
                    paneAsk,
                    panelVisible,
                    sessions,
                    assistantSettings,
                    me,
                    onInvite,
                    profileRequests,
                    inboxCount,
                    memoryAsk,
                    filmToOpen,
                    gameToOpen,
                    plansRequest,
                )
            }
        }
    }
}
