/*
 * Builds a sheet where the user picks one assistant and sets how its avatar looks, with a live
 * preview of the result. Sessions and account settings from the client become the assistant list.
 * A remembered choice, checked against that list, selects one assistant, and everything else
 * follows from that selection: which face pack to use, whether motion is on, which automatic mood
 * to show, and which playback object to use. Tapping a pose cell starts a preview on the playback
 * object, and a timed effect calls stop on it after PREVIEW_MS. The outfit picker writes to prefs,
 * and the sheet redraws because it collects the prefs version.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.OutfitChoice
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.PictureChoices
import com.zenmerex.app.ui.PictureOption
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.cardColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/** How long a pose is held during a preview. */
private const val PREVIEW_MS = 3_000L

/**
 * Per-assistant avatar look: pick an avatar pack, toggle motion, choose an
 * outfit, and preview any pose or extra pose live for a few seconds.
 */
@Composable
fun AvatarEmotionsSheet(
    prefs: AppPrefs,
    client: HappierClient,
    preferred: String? = null,
    faces: FaceChoices? = null,
    speaker: StateFlow<Speaker.State>? = null,
    dismiss: () -> Unit,
) {
    // Both flows feed Assistants.list, so a new emission from either one rebuilds the assistant
    // list and the picker.
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val version by prefs.version.collectAsState()
    // Read so the sheet recomposes when the prefs change.
    version
    // Collected so edits to the face choices recompose the sheet.
    val changed = faces?.changes?.collectAsState()?.value
    val assistants = Assistants.list(sessions.values, settings)

    // Starts as preferred and is remembered without a key, so a later change to preferred does not
    // replace a choice the user has already made.
    var chosen by remember { mutableStateOf(preferred) }
    // The stored choice is kept only if some assistant still has that avatar key; otherwise the
    // first assistant's key is used. For example, if preferred is "a" but only "b" and "c" exist,
    // selected becomes "b". It is null when the list is empty.
    val selected = chosen
        ?.takeIf { k -> assistants.any { Assistants.avatarKey(it.session) == k } }
        ?: assistants.firstOrNull()?.session?.let(Assistants::avatarKey)
    val assistant = assistants.find { Assistants.avatarKey(it.session) == selected }
    // Keyed on client, so the account id is worked out again only when a different client instance
    // arrives.
    val account = remember(client) { Accounts.idOf(client.creds) }
    // Drive the automatic mood from the real speaker state.
    val stateFlow = speaker ?: LocalChatRegistry.current?.speakerState
    val speech = stateFlow?.collectAsState()?.value
    val working = assistant?.session?.isWorking() ?: false
    val sessionId = assistant?.session?.id
    // Recomputed on every recomposition, and its title appears in the status pill whenever no
    // preview is running.
    val automatic = AvatarPlayback.automatic(working, speech, account, sessionId)
    // Keyed on selected, so switching to another assistant gives a fresh playback and leaves any
    // preview of the previous assistant behind.
    val playback = remember(selected) { AvatarPlayback() }
    // With face choices and a selection, the stored pack for that key wins; otherwise a floating
    // pack is derived from the avatar. A null id means the avatar has no emotions.
    val packId = if (faces != null && selected != null) {
        faces.pack(selected, assistant?.avatar)
    } else {
        AssistantAvatars.floatingPack(assistant?.avatar, assistant?.avatar)?.id
    }
    // A null pack hides the pose grid and the motion switch, and it is passed to the portrait as
    // false.
    val pack = AssistantAvatars.pack(packId)
    // Without face choices, motion defaults to on.
    val motion = if (faces != null && selected != null) faces.motion(selected) else true
    val outfit = Outfit.today(prefs.presenceOutfit())

    // A preview plays one look for a few seconds and then stops.
    val preview = playback.preview
    // Keyed on the preview, so a new preview cancels the pending delay and restarts the timer. For
    // example, tapping pose A and then B two seconds later holds B for the full three seconds, so
    // stop runs at five seconds. A null preview restarts the effect, but it does nothing.
    LaunchedEffect(preview) {
        if (preview != null) {
            delay(PREVIEW_MS)
            playback.stop()
        }
    }

    AdaptiveSheet(onDismiss = dismiss) {
        // A weight with fill = false lets the scrolling column take up to the remaining height
        // without stretching, so the Done row below stays in the sheet.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Аватар и эмоции", style = MaterialTheme.typography.titleLarge)

            // With a single assistant there is nothing to pick. An assistant without an avatar key
            // appears under the empty string.
            if (assistants.size > 1) {
                Group {
                    PickerRow(
                        "Ассистент",
                        assistants.map { Option(Assistants.avatarKey(it.session) ?: "", it.name) },
                        selected ?: "",
                        onSelect = { chosen = it },
                    )
                }
            }

            // The look, live: the real animated avatar layered with today's
            // outfit, a status line, and a preview strip over every pose.
            if (assistant != null) {
                CardSurface(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Outfit layers use the pack id when there is one and otherwise fall back
                        // to the assistant's avatar.
                        OutfitLayers(outfit, packId ?: assistant.avatar, 112.dp, motion) {
                            AnimatedAvatarPortrait(
                                assistant.name,
                                assistant.avatar,
                                112.dp,
                                playback,
                                automatic,
                                pack != null,
                                motion,
                                true,
                                packId = packId,
                            )
                        }
                        Column(
                            Modifier.padding(start = 16.dp).weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            AppText(
                                assistant.name,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (pack != null) {
                                AppText(
                                    pack.title,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Picks the status text in this order: the title of the previewed
                            // extra pose in this pack, then the previewed pose title, then the
                            // automatic mood. An extra id missing from the pack falls through to
                            // the next option.
                            val situation = preview?.extra?.let { pack?.extraPoses?.get(it) }
                                ?: preview?.pose?.title
                                ?: automatic.title
                            Pill("Сейчас — ${situation.lowercase()}")
                            // The outfit pill is left out for Outfit.None.
                            if (outfit != Outfit.None) Pill("Образ — ${outfit.title}")
                        }
                    }
                }
                // The grid is drawn only when the pack has at least one pose or extra pose.
                if (pack != null && (pack.poses.isNotEmpty() || pack.extraPoses.isNotEmpty())) {
                    Group("Эмоции") {
                        FlowRow(
                            Modifier.fillMaxWidth().padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // A mood cell is highlighted only when no extra is being previewed, so
                            // an extra preview never also marks a mood cell.
                            pack.poses.forEach { mood ->
                                PoseCell(
                                    mood.title,
                                    assistant.name,
                                    AssistantAvatars.assetPaths(pack.id, mood),
                                    preview?.extra == null && preview?.pose == mood,
                                ) { playback.preview(mood) }
                            }
                            pack.extraPoses.forEach { (id, title) ->
                                PoseCell(
                                    title,
                                    assistant.name,
                                    AssistantAvatars.extraAssetPaths(pack.id, id),
                                    preview?.extra == id,
                                ) { playback.previewExtra(id) }
                            }
                        }
                    }
                }
            }

            AppText(
                "Образ",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
            // Read straight from prefs; a new value shows up because the version flow collected
            // above triggers recomposition.
            val current = prefs.presenceOutfit()
            PictureChoices(
                options = OutfitChoice.entries.map { choice ->
                    PictureOption(choice, choice.title) {
                        // Each option draws its own outfit through Outfit.today(choice), not the
                        // stored one, and with motion off so the small tiles stay still.
                        val shown = Outfit.today(choice)
                        Box(Modifier.align(Alignment.Center)) {
                            OutfitLayers(shown, assistant?.avatar, 40.dp, false) {
                                AssistantAvatar(assistant?.name ?: "", assistant?.avatar, 40.dp)
                            }
                        }
                    }
                },
                selected = current,
                onSelect = { prefs.setPresenceOutfit(it) },
            )

            // Face settings need the face choices store, a selected key and a matching assistant.
            if (faces != null && selected != null && assistant != null) {
                Group("Лицо") {
                    val packs = faces.packs(assistant.avatar)
                    if (packs.isNotEmpty()) {
                        // When no pack is stored, the first available pack is shown as selected.
                        PickerRow(
                            "Набор",
                            packs.map { (id, title) -> Option(id, title) },
                            selected = packId ?: packs.first().first,
                            onSelect = { faces.setPack(selected, it) },
                        )
                        RowDivider()
                    }
                    // On means no pack is set. Switching it off restores the first pack; if there
                    // are no packs, that is null again and the switch stays on.
                    SwitchRow(
                        "Без эмоций",
                        on = packId == null,
                        onChange = { faces.setPack(selected, if (it) null else packs.firstOrNull()?.first) },
                    )
                    // Motion only means something when a pack supplies poses.
                    if (pack != null) {
                        RowDivider()
                        SwitchRow(
                            "Движение",
                            on = motion,
                            onChange = { faces.setMotion(selected, it) },
                        )
                    }
                }
            }

            Box(Modifier.padding(bottom = 4.dp))
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            // Calls stop on the playback before closing, in the same click.
            TextButton(onClick = {
                playback.stop()
                dismiss()
            }) {
                AppText("Готово")
            }
        }
    }
}

/**
 * Draws a single-line, muted label on a rounded chip for the portrait's status lines.
 */
@Composable
private fun Pill(text: String) {
    Box(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        AppText(
            text,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/**
 * One cell of the pose grid: the pose image, or the assistant's avatar while
 * it is missing, above the pose title.
 */
@Composable
private fun PoseCell(
    title: String,
    name: String,
    paths: List<String>,
    on: Boolean,
    onClick: () -> Unit,
) {
    // The accent border is added after the clip and only when the cell is on, and the same flag is
    // exposed as the selected semantics state.
    val accent = MaterialTheme.colorScheme.primary
    Column(
        Modifier.width(72.dp)
            .clip(RoundedCornerShape(14.dp))
            .let { if (on) it.border(2.dp, accent, RoundedCornerShape(14.dp)) else it }
            .background(cardColor())
            .clickable(
                role = Role.Button,
                onClickLabel = "Показать «$title»",
                onClick = onClick,
            )
            .semantics { selected = on }
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val size = 48.dp
        val density = LocalDensity.current
        // The image is loaded at the displayed pixel size; for example, 48 dp at density 2.0 gives
        // 96 px.
        val px = with(density) { size.roundToPx() }
        val image = rememberAvatarImage(paths, px)
        // While no image is available, the assistant's initial avatar appears in its place with a
        // null avatar, at the same 48 dp.
        if (image != null) {
            FaceImage(image, null, Modifier.size(size))
        } else {
            AssistantAvatar(name, null, size)
        }
        AppText(
            title,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
