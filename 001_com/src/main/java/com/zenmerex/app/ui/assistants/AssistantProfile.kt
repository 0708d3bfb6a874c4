/*
 * Builds the assistant profile UI in Jetpack Compose through three `AssistantProfile` overloads.
 * The first chooses a frame (inline panel, dialog or sheet) and hands every argument to
 * `AssistantProfileContent`. The second is a modal bottom sheet for an `Agent` whose info rows
 * load asynchronously. The third is a full-screen black screen with a header, an about card, an
 * optional memory row, folded prompt and info cards, extra rows and a zoomable face overlay. Each
 * overload keeps its UI flags in `remember`ed state and passes values and setters down to helper
 * composables. Dismissal closes an open face view before the profile itself.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.zoomedAbout
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.ProfileWindow
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.filled.Edit
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextSkeleton
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.ui.text.font.FontFamily
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowDivider
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.zenmerex.app.notify.NotifyPolicy
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import com.zenmerex.app.ui.TextButton
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.zenmerex.app.ui.windowClass
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import com.zenmerex.app.ui.ActionRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.IconButtonDefaults
import com.zenmerex.app.ui.Screen
import com.zenmerex.app.ui.people.HeaderButton
import com.zenmerex.app.ui.people.ProfileHeader
import com.zenmerex.app.ui.people.personTone
import com.zenmerex.app.ui.theme.LocalAppTokens

// Full-screen assistant face: double tap toggles a 2.6x zoom about the tap point,
// pinch zooms between 1x and 5x, and a single tap closes the view when not zoomed.
@Composable
private fun AssistantFace(name: String, pack: String, onClose: () -> Unit) {
    // 1f means unzoomed; the handlers compare against 1.01f rather than exactly 1 so that float
    // drift from repeated pinch multiplication still counts as unzoomed.
    var zoom by remember { mutableStateOf(1f) }
    // Pan offset in pixels; it is reset to zero whenever zoom returns to about 1x, so an unzoomed
    // face is always centred.
    var pan by remember { mutableStateOf(Offset.Zero) }
    // System back closes the face view, just as a single tap does when not zoomed.
    BackHandler { onClose() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                // Tap positions are converted to offsets from the box centre: in a 1000x800 px
                // box, a tap at (700, 400) becomes (200, 0). The same offset goes to `zoomedAbout`
                // as both points, and pan is computed before zoom changes.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        val centre = Offset(size.width / 2f, size.height / 2f)
                        if (zoom > 1.01f) { zoom = 1f; pan = Offset.Zero }
                        else { pan = zoomedAbout(pan, tap - centre, tap - centre, 2.6f); zoom = 2.6f }
                    },
                    onTap = { if (zoom <= 1.01f) onClose() },
                )
            }
            .pointerInput(Unit) {
                // `panZoomLock = false` lets one gesture pan and zoom together. The pan update
                // uses the centroid before this event's pan (`centroid - panChange`) and after it,
                // both relative to the centre, with the ratio of new to old zoom.
                detectTransformGestures(panZoomLock = false) { centroid, panChange, zoomChange, _ ->
                    val centre = Offset(size.width / 2f, size.height / 2f)
                    // Clamped to 1x..5x: at zoom 4 with `zoomChange` 1.5, the product 6 becomes 5,
                    // so the ratio passed on is 5/4 = 1.25.
                    val next = (zoom * zoomChange).coerceIn(1f, 5f)
                    // Near 1x the pan is snapped to zero instead of scaled, so a pinch back out
                    // recentres the face.
                    pan = if (next <= 1.01f) Offset.Zero else
                        zoomedAbout(pan, centroid - panChange - centre, centroid - centre, next / zoom)
                    // Assigned after pan on purpose, because the pan line divides `next` by the
                    // old zoom; swapping the two lines would make that ratio 1.
                    zoom = next
                }
            },
        contentAlignment = Alignment.Center,
    ) { assistantFaceContent(name, zoom, pan, pack, this) }
}

/**
 * Routes every profile card through `Group`; the content lambda runs with the column scope that
 * `Group` provides as its receiver.
 */
@Composable
private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    Group { content() }
}


private val PortraitText: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

private val PortraitQuiet: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * Drag distance in pixels used as the divisor in `dragGraphicsLayer` when fading a dragged
 * profile.
 */
private const val PROFILE_DISMISS_PX = 1_600f

/**
 * Plain read and write helpers over `MutableState`. Each setter wraps the assignment in `run` so
 * it returns `Unit`.
 */
private fun faceOpenValue(state: MutableState<Boolean>): Boolean = state.value
private fun setFaceOpenValue(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }
private fun copiedIdValue(state: MutableState<Boolean>): Boolean = state.value
private fun setCopiedIdValue(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }
private fun promptOpenValue(state: MutableState<Boolean>): Boolean = state.value
private fun setPromptOpenValue(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }
private fun infoOpenValue(state: MutableState<Boolean>): Boolean = state.value
private fun setInfoOpenValue(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }
private fun zoomValue(state: MutableState<Float>): Float = state.value
private fun setZoomValue(state: MutableState<Float>, value: Float) = run { state.value = value }
private fun panValue(state: MutableState<Offset>): Offset = state.value
private fun setPanValue(state: MutableState<Offset>, value: Offset) = run { state.value = value }

/**
 * Always opens `ProfileWindow` with `true` as its first argument, so visibility is governed by
 * whether this host is composed at all.
 */
@Composable
private fun ProfileWindowHost(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    ProfileWindow(true, onDismiss = onDismiss, content = content)
}

/**
 * Shows the content in a `Dialog` configured by `fullScreenDialogProperties()`.
 */
@Composable
private fun ProfileFullScreenDialog(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismissRequest, properties = fullScreenDialogProperties(), content = content)
}

// Follows the drag offset and fades out (down to 40% opacity) as it grows.
private fun GraphicsLayerScope.dragGraphicsLayer(drag: Animatable<Float, AnimationVector1D>) {
    // The layer moves with the drag offset without triggering relayout.
    translationY = drag.value
    // Fade is proportional to the drag and capped at 0.6. For example, a 480 px drag gives
    // 480/1600 = 0.3, so alpha is 0.7; any drag of 960 px or more gives alpha 0.4. Negative drags
    // clamp to 0, so alpha stays at 1.
    alpha = 1f - (drag.value / PROFILE_DISMISS_PX).coerceIn(0f, 0.6f)
}

/**
 * Wraps the avatar in a box whose semantics announce the assistant's name to accessibility
 * services.
 */
@Composable
private fun AssistantAvatarBadge(name: String, pack: String, size: Dp) {
    Box(Modifier.semantics { contentDescription = name }) {
        AssistantAvatar(name, pack, size)
    }
}

/**
 * Both the spoken label and the tint switch once `copied` is true, giving feedback that the copy
 * happened.
 */
@Composable
private fun CopyDescriptionIcon(copied: Boolean) {
    Icon(
        Icons.Outlined.ContentCopy, modifier = Modifier.size(20.dp),
        contentDescription = if (copied) "Описание скопировано" else "Копировать описание",
        tint = if (copied) PortraitText else PortraitQuiet,
    )
}

/**
 * A null list is treated as empty, so nothing is drawn here while the description loads; the
 * caller shows the skeleton instead.
 */
@Composable
private fun aboutParagraphs(about: List<String>?) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        (about ?: emptyList()).forEach { p ->
            // Short lines without a final period or bullet are shown as headings.
            val isHeading = p.length < 40 && !p.endsWith(".") && !p.startsWith("· ")
            // For example, "Навыки" (short, no period) is a semibold heading, while "Помогает с
            // кодом." ends with a period and is body text. Any line of 40 or more characters is
            // body text.
            AppText(
                text = p,
                color = if (isHeading) portraitText else portraitQuiet,
                fontSize = 15.sp,
                fontWeight = if (isHeading) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 22.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * Shows the description in one of three states: null means loading (skeleton), an empty list means
 * not written (a note), and a non-empty list renders paragraphs. The copy button writes to the
 * clipboard and raises the shared `copied` flag.
 */
@Composable
private fun ColumnScope.aboutSection(
    about: List<String>?,
    clipboard: ClipboardManager,
    onEditAbout: (() -> Unit)?,
    copied: MutableState<Boolean>,
) {
    // Heading row: title with the copy and inline-edit affordances.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppText(text = "Описание", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = portraitText, modifier = Modifier.weight(1f))
        // Paragraphs are joined with a blank line between them. The button is disabled for both
        // null and empty lists, because `about?.isNotEmpty() == true` is false for null.
        IconButton(
            onClick = { clipboard.setText(AnnotatedString((about ?: emptyList()).joinToString("\n\n"))); copied.value = true },
            modifier = Modifier.size(48.dp), enabled = about?.isNotEmpty() == true) { CopiedIcon(copied) }
        // The edit button appears only when an edit callback is supplied.
        if (onEditAbout != null) IconButton(
            onClick = onEditAbout, modifier = Modifier.size(48.dp)) {
            Icon(Icons.Filled.Edit, "Редактировать описание")
        }
    }

    // Null means still loading; `aboutParagraphs` below still runs but draws nothing for null.
    if (about == null) {
        TextSkeleton("Описание загружается", modifier = Modifier.padding(top = 8.dp))
    }
    // `SelectionContainer` lets the user select and copy parts of the paragraphs.
    SelectionContainer { aboutParagraphs(about) }
    // `== true` excludes null, so the "not written" note appears only for a loaded, empty list.
    if (about?.isEmpty() == true) {
        AppText(
            "Описание не написано.",
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 14.sp,
            color = portraitQuiet,
        )
    }
}

@Composable
private fun MemoryRow(name: String, onMemory: () -> Unit) {
    // The assistant's name is interpolated into the row subtitle.
    NavRow("Память ассистента", "Что $name помнит — в Коннектоме", Icons.Outlined.Psychology, hue = Hue.Pink, onClick = onMemory)
}

/* Label → value rows, separated by dividers. */
@Composable
private fun infoList(info: List<Pair<String, String>>) {
    Column {
        // A divider goes before every row except the first, so n rows get n-1 dividers; an empty
        // list draws nothing.
        info.forEachIndexed { i, (k, v) ->
            if (i > 0) RowDivider()
            InfoRow(k, v)
        }
    }
}

/* Shows a skeleton while the prompt is still loading (null). */
@Composable
private fun promptBody(text: String?) {
    // Null means the prompt has not loaded yet; any string, even a blank one, goes to
    // `promptText`.
    if (text == null) {
        TextSkeleton("Промпт загружается", Modifier.padding(top = 8.dp))
    } else {
        SelectionContainer {
            promptText(text)
        }
    }
}

@Composable
private fun promptText(text: String) {
    // `ifBlank` replaces an empty or whitespace-only prompt with a fallback message instead of
    // leaving a blank area.
    AppText(
        text = text.ifBlank { "Файла с инструкциями нет или он не прочитался." },
        color = portraitQuiet,
        size = 13.sp,
        lineHeight = 19.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * These helpers set the flag to the given value rather than flipping it, so callers pass the
 * desired state.
 */
private fun togglePrompt(promptOpen: MutableState<Boolean>, open: Boolean) {
    promptOpen.value = open
}

private fun toggleInfo(infoOpen: MutableState<Boolean>, open: Boolean) {
    infoOpen.value = open
}

// Full-screen assistant profile screen.

/** The face, enlarged: pinch to zoom and drag to pan. */
@Composable
private fun AssistantFace(
    id: String,
    name: String,
    pack: String,
    onDismiss: () -> Unit,
    panel: Boolean
) {
    // In this overload, pinch multiplies zoom and adds pan with no clamp and no reset, unlike the
    // overload above.
    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // Loads the image for the resting expression of this assistant and pack.
    val file = rememberEmotionImage(id, pack, ExpressionMood.REST)
    // In panel mode the background stays transparent; otherwise it is black. Any tap calls
    // `onDismiss`, whatever the current zoom.
    Box(
        Modifier
            .fillMaxSize()
            .then(if (panel) Modifier else Modifier.background(Color.Black))
            .pointerInput(Unit) {
                detectTransformGestures { _, panChange, zoomChange, _ ->
                    zoom *= zoomChange
                    pan += panChange
                }
            }
            .pointerInput(Unit) { detectTapGestures { onDismiss() } }
    ) {
        // Crop-to-fill so any source ratio fits the frame.
        AsyncImage(
            file, name, Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scale and translation are applied in the graphics layer, so zooming redraws
                    // the image without remeasuring the layout.
                    scaleX = zoom
                    scaleY = zoom
                    translationX = pan.x
                    translationY = pan.y
                }
                .semantics { contentDescription = "$name, крупно" },
            contentScale = ContentScale.Crop,
            alignment = Alignment.Center
        )
    }
}

// Avatar sized to 80% of the smaller side of the available space, with the zoom and pan layer applied.
@Composable
private fun BoxWithConstraintsScope.AssistantFaceBox(
    name: String,
    pack: String,
    zoom: MutableState<Float>,
    pan: MutableState<Offset>,
) {
    // Example: in a 400x700 dp space, the smaller side is 400 dp, so the avatar is 320 dp.
    val size = minOf(maxWidth, maxHeight) * 0.8f
    Box(
        modifier = Modifier
            .graphicsLayer {
                AssistantFaceLayer(zoom, pan, this)
            }
            .semantics {
                AssistantFaceSemantics(name, this)
            },
    ) {
        AssistantAvatar(name = name, pack = pack, size = size)
    }
}

@Composable
private fun ColumnScope.ProfileCardContent(
    content: @Composable ColumnScope.() -> Unit,
) {
    // Gives card content full width with 16 dp horizontal and 12 dp vertical padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) { content() }
}

@Composable
private fun RowScope.FoldedCardLabel(open: Boolean) {
    AppText(if (open) "Скрыть" else "Показать")
}

// Folded profile card: a title row with a toggle button, followed by the body when the card is open.
@Composable
private fun FoldedCard(title: String, open: Boolean, onOpen: (Boolean) -> Unit, body: @Composable () -> Unit) = ProfileCard {
    // The title takes the remaining width through `weight(1f)`, pushing the toggle to the end of
    // the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            title,
            modifier = Modifier.weight(1f),
            color = PortraitText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The click reports the negation of the current `open` value; the caller owns the state
        // and decides whether to apply it.
        TextButton(
            onClick = { onOpen(!open) },
            modifier = Modifier.heightIn(min = 48.dp),
            colors = ButtonDefaults.textButtonColors(
                contentColor = PortraitQuiet,
            ),
        ) {
            // The icon has no content description because the text label beside it already names
            // the action.
            Icon(
                if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(if (open) "CHIUDI" else "APRI")
        }
    }
    // The body is composed only while the card is open, so any state remembered inside it is
    // dropped when the card closes.
    if (open) body()
}

/**
 * Static composition local that defaults to null, holding an optional flow of an optional string.
 * Being static, a change in the provided value recomposes everything under its provider rather
 * than only the readers.
 */
val LocalAssistantProfileRequest: ProvidableCompositionLocal<MutableStateFlow<String?>?> =
    staticCompositionLocalOf { null }

@Composable
fun AssistantProfile(
  name: String,
  pack: String?,
  about: List<String>?,
  role: String? = null,
  prompt: String? = null,
  info: List<Pair<String, String>>? = emptyList(),
  id: String? = null,
  notify: NotifyPolicy.Chat? = null,
  archived: Boolean = false,
  canArchive: Boolean = true,
  canStop: Boolean = false,
  showPrompt: Boolean = false,
  onSettings: (() -> Unit)? = {},
  onModel: (() -> Unit)? = {},
  onNotify: (() -> Unit)? = {},
  onFolder: (() -> Unit)? = {},
  onRefresh: (() -> Unit)? = {},
  onStop: (() -> Unit)? = {},
  onExport: (() -> Unit)? = {},
  onArchive: (() -> Unit)? = {},
  onEditAbout: (() -> Unit)? = null,
  onMemory: (() -> Unit)? = null,
  extra: List<ProfileAction>? = emptyList(),
  panel: Boolean = false,
  onDismiss: () -> Unit,
) {
  // Read once here and passed down, so every copy action writes to the same clipboard.
  val clipboard = LocalClipboardManager.current
  // Panel shows the content inline; otherwise it is framed as a dialog or a sheet.
  val frame: @Composable (@Composable () -> Unit) -> Unit =
      if (panel) {
        { body -> body() }
      } else {
        // When not a panel, the window class decides between dialog and sheet framing. `frame` is
        // chosen anew on each composition.
        if (
            windowClass()
              .sheetsAsDialogs
        ) {
            { body -> ProfileDialogFrame(onDismiss, body) }
          } else {
            { body -> ProfileSheetFrame(onDismiss, body) }
          }
      }
  // The same content is rendered inside whichever frame was picked.
  frame {
      // Every argument is passed by position, so this order must match the parameters of
      // `AssistantProfileContent`. Several adjacent arguments are same-typed callbacks that would
      // still compile if swapped.
      AssistantProfileContent(onDismiss, name, pack, role, id, onSettings, onModel, notify,
          onNotify, onFolder, onMemory, showPrompt, extra, about, clipboard, onEditAbout, prompt,
          onRefresh, onExport, archived, canArchive, onArchive, canStop, onStop, info)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantProfile(
    agent: Agent,
    archived: Boolean,
    loadLlmInfo: (suspend (String) -> List<Pair<String, String>>)? = null,
    canArchive: Boolean = true,
    canStop: Boolean = false,
    headerSuffix: (@Composable () -> Unit)? = null,
    extra: List<ProfileAction> = emptyList(),
    id: String? = null,
    onExport: () -> Unit,
    onRefresh: () -> Unit,
    onArchive: () -> Unit,
    onStop: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Copy feedback and face-view flags live for as long as this sheet stays composed.
    val clipboard = LocalClipboardManager.current
    var copiedId by remember { mutableStateOf(false) }
    var faceOpen by remember { mutableStateOf(false) }
    var llmInfo by remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    // Keyed on the agent id: a new id cancels any running load and starts another. With no loader,
    // `llmInfo` stays null.
    LaunchedEffect(agent.id) {
        if (loadLlmInfo != null) llmInfo = loadLlmInfo(agent.id)
    }
    // Until loading finishes, `info` is an empty list rather than null.
    val info = llmInfo.orEmpty()
    // `skipPartiallyExpanded = true` opens the sheet fully instead of stopping at a half-height
    // state.
    ModalBottomSheet(
        // Dismissing closes the open face view first, then the sheet.
        onDismissRequest = {
            if (faceOpen) faceOpen = false else onDismiss()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth().padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Example: with a header suffix present, not archived, `canArchive` true and `canStop`
            // false, both notes are true. If `canStop` is true, the static note still shows but
            // `dynamicHireNote` is false.
            val showHireNote = headerSuffix != null &&
                (archived || canArchive || canStop)
            val dynamicHireNote = headerSuffix != null &&
                !archived && canArchive && !canStop
            ProfileHero(agent.name, agent.emoji, archived, hireNote = showHireNote, dynamicHireNote = dynamicHireNote)
            if (headerSuffix != null) headerSuffix()
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Info rows sit in a selection container so the user can select their text.
                SelectionContainer { ProfileInfoBlock(info) }
                if (id != null) {
                    RowDivider()
                    val label =
                        if (copiedId) "ID скопирован"
                        else "Копировать ID"
                    // Remembered per clipboard and id, so the callback is rebuilt when the id
                    // changes. After copying it sets `copiedId`, which stays true for the rest of
                    // this sheet's life.
                    val onCopy = remember(clipboard, id) {
                        {
                            clipboard.setText(AnnotatedString(id))
                            copiedId = true
                        }
                    }
                    ActionRow(label, Icons.Outlined.ContentCopy, action = onCopy)
                }
                RowDivider()
                ActionRow("Обновить сведения", Icons.Outlined.Refresh, action = onRefresh)
                RowDivider()
                ActionRow(
                    "Экспорт в Markdown", Icons.Outlined.IosShare,
                    action = onExport,
                )
                RowDivider()
                // The label flips between restore and archive. The row stays enabled for restoring
                // even when `canArchive` is false.
                ActionRow(
                    if (archived) "Вернуть из архива" else "В архив",
                    Icons.Outlined.Archive,
                    enabled = archived || canArchive,
                    action = onArchive,
                )
                // The stop row exists only when stopping is allowed and is styled as a dangerous
                // action.
                if (canStop) {
                    RowDivider()
                    ActionRow(
                        "Остановить", Icons.Outlined.PowerSettingsNew,
                        danger = true, action = onStop,
                    )
                }
            }
            // Extra actions go in their own group, with indented dividers only between entries.
            if (extra.isNotEmpty()) {
                Group {
                    extra.forEachIndexed { index, action ->
                        if (index > 0) RowDivider(indent = true)
                        ActionRow(action.title, action.icon, action = action.onClick)
                    }
                }
            }
        }
    }
}

/** Профиль ассистента. Колонка: шапка (имя, роль, кнопки), карточка «О себе», группа памяти,
 *  свёрнутые секции «Промпт» и «Информация», дополнительные строки. Тап в шапке открывает
 *  лицо ассистента крупно. */
@Composable
fun AssistantProfile(
    name: String,
    about: List<String>,
    info: List<String>,
    onDismiss: () -> Unit,
    onSettings: () -> Unit,
    onModel: () -> Unit,
    notify: NotifyPolicy.Chat,
    onNotify: () -> Unit,
    onFolder: () -> Unit,
    onEditAbout: () -> Unit,
    onRefresh: () -> Unit,
    onExport: () -> Unit,
    archived: Boolean,
    canArchive: Boolean,
    onArchive: () -> Unit,
    canStop: Boolean,
    onStop: () -> Unit,
    promptBody: String? = null, // system-prompt ассистента → секция «Промпт» (свёрнута)
    onMemory: (() -> Unit)? = null, // записи памяти → отдельная группа; null — группы нет
    extra: List<String> = emptyList(),
    avatarPack: String? = null,
    id: String? = null,
    role: String? = null, // роль ассистента → подпись под именем; пусто → «ассистент»
) {
    // Null becomes an empty string, so the prompt card is hidden when the prompt is null, empty or
    // blank.
    val prompt = promptBody.orEmpty()
    val showPrompt = prompt.isNotBlank()
    val clipboard = profileClipboard()
    // Without an explicit avatar pack, the name doubles as the pack.
    val pack = avatarPack ?: name
    Screen("assistant", blurOnOverlay = true, transparent = true, dark = true) { _, _ ->
        val scroll = rememberScrollState()
        // All UI flags start false, so the face is hidden and both folded cards start closed.
        var faceOpen by remember { mutableStateOf(false) }
        var copied by remember { mutableStateOf(false) }
        var promptOpen by remember { mutableStateOf(false) }
        var infoOpen by remember { mutableStateOf(false) }
        var copiedId by remember { mutableStateOf(false) }
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // Top and horizontal safe-drawing insets keep the close button clear of the status bar
            // and side cutouts.
            val safeTop = WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
            // The measured width is handed to `ProfileHeader` for its layout.
            val width = maxWidth
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A blank role also falls back: a role of "  " shows "ассистент".
                val subtitle = role?.takeIf { it.isNotBlank() } ?: "ассистент"
                // Tone is keyed on the id, or on the name when there is no id, which is the same
                // key passed to the header below.
                val tone = personTone(id ?: name)
                // Defaults to light when no app tokens are provided.
                val dark = LocalAppTokens.current?.dark ?: false
                // Arguments are positional; the lambda `{ faceOpen = true }` is what opens the
                // enlarged face from the header.
                ProfileHeader(
                    Modifier,
                    width,
                    name,
                    subtitle,
                    tone,
                    dark,
                    null,
                    name,
                    id ?: name,
                    0.dp,
                    { faceOpen = true },
                    listOf(
                        HeaderButton("Настройки", Icons.Outlined.Settings, onSettings),
                        HeaderButton("Модель", Icons.Outlined.Tune, onModel),
                        HeaderButton(
                            "Уведомления",
                            if (notify == NotifyPolicy.Chat.Mute) Icons.Outlined.NotificationsOff
                            else Icons.Outlined.NotificationsActive,
                            onNotify,
                        ),
                        HeaderButton("Папка", Icons.Outlined.Folder, onFolder),
                    ),
                    avatar = { size -> AssistantAvatar(name, pack, size) },
                )
                Spacer(Modifier.height(12.dp))
                // The content column is capped at 460 dp and centred by the parent's horizontal
                // alignment on wide screens.
                Column(
                    Modifier
                        .widthIn(max = 460.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ProfileCard {
                        // The copied flag is passed as a value plus a setter, so `AboutLines` can
                        // report a copy back to this state.
                        AboutLines(about, clipboard, onEditAbout, copied) { copied = it }
                    }
                    // The memory group is shown only when a memory callback exists.
                    if (onMemory != null) {
                        Group {
                            MemoryRow(name, onMemory)
                        }
                    }
                    if (showPrompt) {
                        FoldedCard("Промпт", promptOpen, { promptOpen = it }) {
                            PromptText(prompt)
                        }
                    }
                    // The info card is always present. Like the about card, it receives the
                    // `copiedId` value and its setter.
                    FoldedCard("Информация", infoOpen, { infoOpen = it }) {
                        AssistantInfo(
                            id, clipboard, onRefresh, onExport, archived, canArchive, onArchive,
                            canStop, onStop, info, copiedId,
                        ) { copiedId = it }
                    }
                    if (extra.isNotEmpty()) {
                        Group {
                            ExtraRows(extra)
                        }
                    }
                }
                // Bottom spacing so the last card can scroll clear of the screen edge.
                Spacer(Modifier.height(40.dp))
            }
            // Declared after the scrolling column inside the same box, so the face overlay draws
            // on top of the profile.
            if (faceOpen) {
                AssistantFace(name, pack) { faceOpen = false }
            }
            // Declared last, so the close button draws above both the profile and the face
            // overlay. Its white content colour suits the black background.
            IconButton(
                // Крестик сначала закрывает крупное лицо, затем сам профиль.
                { if (faceOpen) faceOpen = false else onDismiss() },
                Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(safeTop)
                    .padding(4.dp)
                    .size(48.dp),
                colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
            ) {
                // No content description is set on the icon.
                Icon(Icons.Outlined.Close, contentDescription = null)
            }
        }
    }
}

/** The enlarged face inside the full-screen face view: as big as the view allows, zoomed by [zoom] and moved by [pan]. */
@Composable
private fun assistantFaceContent(name: String, zoom: Float, pan: Offset, pack: String, box: androidx.compose.foundation.layout.BoxWithConstraintsScope) {
    // Uses the full smaller side of the box, unlike the 80% used in `AssistantFaceBox`; the scope
    // is passed explicitly as `box` instead of as a receiver.
    val side = minOf(box.maxWidth, box.maxHeight)
    Box(
        Modifier.size(side).graphicsLayer {
            scaleX = zoom; scaleY = zoom
            translationX = pan.x; translationY = pan.y
        },
    ) { AssistantAvatar(name, pack, side) }
}
