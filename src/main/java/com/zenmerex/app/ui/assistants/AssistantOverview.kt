/*
 * Builds an assistant's main settings page in Compose: a hero card with portrait, host status and
 * latest answer, bento tiles for character, voice, memory and avatar, then rows to the other
 * settings pages with each page's current value. AssistantOverview gives AssistantMain a content
 * block that adds the page rows plus an Expert/Restart group. Without that block, AssistantMain
 * shows only the page rows. Data comes from HappierClient's flows and AppPrefs, collected as
 * Compose state so the page recomposes on updates. Character editing is a handshake: the hero
 * pencil sets state.askCharacter, and a LaunchedEffect in AssistantMain opens the editor once the
 * character text is read.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.theme.LocalAppTokens
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.ui.BentoRow
import androidx.compose.foundation.layout.ColumnScope
import com.zenmerex.app.core.accounts.AccountChoices
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.findModel
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.chat.ChatNotify
import com.zenmerex.app.ui.chat.permissionTitle
import com.zenmerex.app.core.model.findModel
import com.zenmerex.app.ui.NavRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.AssistantPreview
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.people.listTime
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.TheaterComedy
import com.zenmerex.app.ui.BentoTile
import androidx.compose.material.icons.outlined.Face
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.StatusDot
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

private val HERO_SHAPE = RoundedCornerShape(30.dp)

/**
 * Corners run top-start, top-end, bottom-end, bottom-start, so only the bottom-start corner is
 * tight at 6dp, giving the answer bubble a tail-like corner.
 */
private val BUBBLE = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)

/**
 * Bar heights as fractions of the wave's height; its 22 entries also cap how many bars
 * drawVoiceWave draws.
 */
private val WAVE = floatArrayOf(.30f,.55f,.90f,.45f,1f,.70f,.35f,.80f,1f,.60f,.30f,.75f,.95f,.50f,.35f,.65f,.90f,.45f,.30f,.60f,.85f,.40f)

/**
 * The overview variant of the main page. AssistantMain draws the hero, the tiles and the name/role
 * rows, and the trailing block adds the page rows followed by the Expert and Restart group, so
 * those two rows appear only here.
 */
@Composable
fun AssistantOverview(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    state: AssistantSettingsState,
    online: Boolean,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    onRestart: () -> Unit,
) {
    AssistantMain(client, a, prefs, controller, state, online, onPage, onAvatar) {
        assistantOverviewContent(client, a, state, onPage, onRestart)
    }
}

/** Шапка обзора: карточка ассистента с последним ответом. */
@Composable
fun AssistantHero(client: HappierClient, a: Assistants.Assistant, prefs: AppPrefs, onEdit: (() -> Unit)?) {
    val machines by client.machines.collectAsState()
    val sessions by client.sessions.collectAsState()
    // The live session from the client's map wins; the assistant's stored copy is the fallback
    // until the map holds this id.
    val s = sessions[a.session.id] ?: a.session
    val m = machines[s.machineId]
    // A machine missing from the map counts as offline, and the host falls back to the session's
    // stored host; if that is null too, the host row is hidden.
    val online = m?.active ?: false
    val host = m?.host ?: s.host
    val glow = Color(AssistantAvatars.color(a.name, a.avatar))
    val card = cardColor(); val dark = LocalAppTokens.current?.dark ?: false

    val previews = client.assistantPreviews
    // Зерно ответа — синхронно из живого кеша.
    val lastState = produceState(previews.cachedAnswer(s.id), s.id, s.seq, s.updatedAt) {
        previews.followAnswer(s.id, s.seq, s.updatedAt).collect {
            value = it
        }
    }
    // prefs.version works only as a change signal: each bump re-runs remember and re-reads
    // autoSpeak for this session, and between bumps the stored answer is reused.
    val speaks = prefs.version.collectAsState().let { remember(s.id, it.value) { prefs.autoSpeak(s.id) } }

    CardSurface(Modifier.fillMaxWidth().padding(top = 10.dp), HERO_SHAPE) {
        // The answer is passed as a State, so its value is first read inside AssistantHeroContent.
        AssistantHeroContent(card, glow, dark, onEdit, a, host, online, lastState, speaks, s)
    }
}

/** Карточки-плитки страницы ассистента. */
@Composable
fun AssistantBento(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    state: AssistantSettingsState,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    onCharacter: () -> Unit = { onPage(AssistantPage.Main) },
) {
    val machines by client.machines.collectAsState()
    // Online here is looked up by the stored session's machine id, and a machine absent from the
    // map counts as offline.
    val online = machines[a.session.machineId]?.active ?: false
    val version by prefs.version.collectAsState()

    // Перечитывается при смене сессии или версии настроек
    val speaks = remember(a.session.id, version) { prefs.autoSpeak(a.session.id) }
    val file = state.characterFile
    val character = state.character

    // The first matching case wins: offline beats everything, a null file means not read yet,
    // non-blank character text is quoted, a failed read comes next, and anything else means no
    // character. For example, "Calm. Likes tea." while online is shown as «Calm».
    val about = when {
        !online -> "Компьютер не в сети"
        file == null -> "…"
        !character.isNullOrBlank() -> "«${firstWords(character)}»"
        file.isFailure -> "Не прочиталось"
        else -> "Не написан"
    }
    // Passed as the memory tile's detail line.
    val memory = assistantMemorySummary(client, a, state.memory)

    // Two rows of two equal tiles: character and voice, then memory and avatar.
    BentoRow {
        AssistantBentoRow(onCharacter, onPage, character = character, about = about, speaks = speaks)
    }

    BentoRow {
        assistantBentoTiles(state, memory, onPage, onAvatar, a)
    }
}

/** Первые слова характера для сводки. Берём первую непустую строку.
 *  Длинное начало обрываем на границе слова, не посреди.
 */
fun firstWords(character: String): String {
    // Takes the first line that is still non-empty after trimming and after stripping leading '#',
    // '>', '-', '*' and spaces. Text that is blank everywhere returns "". For example, "## Calm
    // and kind.\nLikes tea" gives "Calm and kind.".
    val paragraph = character.trim().lineSequence()
        .map { it.trim().trimStart('#', '>', '-', '*', ' ') }
        .firstOrNull { it.isNotEmpty() }
        ?: return ""
    // Первое предложение: до пробела после «.», «!» или «?»
    val firstSentence = paragraph.split(Regex("(?<=[.!?])\\s")).first().trimEnd('.')
    if (firstSentence.length <= 70) return firstSentence
    // Over 70 characters, the text is cut to 68, then back to the last space, and an ellipsis is
    // added, so the result never exceeds 69 characters. A 68-character run with no space is kept
    // whole.
    return firstSentence.take(68).substringBeforeLast(' ') + "…"
}

/** Волна голоса во всю ширину, высотой 28dp. */
@Composable
private fun VoiceWave(color: Color) {
    // The content description lets screen readers announce the wave, which otherwise only draws
    // shapes.
    Canvas(
        modifier = Modifier.fillMaxWidth().height(28.dp).semantics {
            contentDescription = "Ассистент говорит"
        },
    ) {
        drawVoiceWave(color)
    }
}

/**
 * What a page shows as its current value; a page without an entry shows no value.
 *
 * The Expert row reads the context fill of THE ASSISTANT'S OWN chat — not of whatever the last
 * session happens to be.
 */
@Composable
fun assistantPageValues(
    client: HappierClient, a: Assistants.Assistant, state: AssistantSettingsState,
): Map<AssistantPage, String> {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val usage by client.usage.collectAsState()

    val s = sessions[a.session.id] ?: a.session
    val engine = AssistantEngine.current(s)
    // A null engine gives no model label. Without a model id the agent kind's title is used;
    // otherwise the name is looked up among the session's models.
    val model = engine?.let { if (it.modelId == null) AgentKind.of(it.agentId)?.title else modelName(s.models, it.modelId) }
    // Reading the usage state makes the plan title follow usage updates.
    val plan = usage.let { AccountChoices.planTitle(client.usageFor(s)?.plan) }
    // The group count is recomputed only when settings or sessions change, not on every usage or
    // transcript update.
    val groupsCount = remember(settings, sessions) { teamGroupsOf(settings, sessions.values, a).size }

    val transcript by client.transcript(s.id).collectAsState()
    val since = ContextRefresh.measureSince(s)
    // The context text is recomputed only when the rows, models, agent or measuring point change.
    // The window is the one reported with the context, else the context window of the applied
    // model, or of the current model when none is applied.
    val context = remember(transcript.rows, s.models, s.agent, since) {
        ChatNormalizer.contextOf(transcript.rows.values.toList(), s.agent, since)
            ?.let { AssistantContext.rowText(it.tokens, it.window ?: s.models.findModel(s.appliedModelId ?: s.currentModelId)?.contextWindow) }
    }

    return buildMap {
        // Plan and model are joined only when present: plan P and model M give "P · M", one alone
        // stands by itself, and with neither the Model page gets no entry.
        listOfNotNull(plan, model).joinToString(" · ").ifEmpty { null }?.let { put(AssistantPage.Model, it) }
        // A null count (not known yet) and zero both leave Schedules without a value.
        state.schedules?.takeIf { it > 0 }?.let { put(AssistantPage.Schedules, it.toString()) }
        // Rights and Notify always get an entry. Groups and Expert appear only when there is
        // something to show.
        put(AssistantPage.Rights, permissionTitle(s.permissionMode))
        if (groupsCount > 0) put(AssistantPage.Groups, groupsCount.toString())
        // A chat with no entry in the notify policy passes null to ChatNotify.title.
        put(AssistantPage.Notify, ChatNotify.title(NotifyPolicy.of(settings).chats[s.id]))
        context?.let { put(AssistantPage.Expert, it) }
    }
}

@Composable
private fun ColumnScope.overviewNavRows(values: Map<AssistantPage, String?>, onPage: (AssistantPage) -> Unit) {
    // The order here is the on-screen order. A page missing from the map renders as a row with no
    // value. Expert, Voice and Memory are reached elsewhere.
    listOf(
        AssistantPage.Model,
        AssistantPage.Schedules,
        AssistantPage.Rights,
        AssistantPage.Groups,
        AssistantPage.Notify,
    ).forEach { page ->
        NavRow(page.title, icon = page.icon, value = values[page], hue = page.hue) { onPage(page) }
    }
}

@Composable
private fun ColumnScope.assistantOverviewActions(
    values: Map<AssistantPage, String>,
    onPage: (AssistantPage) -> Unit,
    onRestart: () -> Unit,
) {
    Group {
        // Shows the context fill computed by assistantPageValues, or no value when no context
        // could be measured.
        NavRow(
            AssistantPage.Expert.title,
            icon = AssistantPage.Expert.icon,
            hue = AssistantPage.Expert.hue,
            value = values[AssistantPage.Expert],
            onClick = { onPage(AssistantPage.Expert) },
        )
        // Carries no value; the tap is handed straight to the caller's onRestart.
        NavRow(
            "Перезапуск…",
            icon = Icons.Outlined.RestartAlt,
            hue = Hue.Grey,
            onClick = onRestart,
        )
    }
}

@Composable
private fun ColumnScope.assistantOverviewContent(
    client: HappierClient,
    assistant: Assistants.Assistant,
    state: AssistantSettingsState,
    onPage: (AssistantPage) -> Unit,
    onRestart: () -> Unit,
) {
    // The values are computed once and shared by both groups, so the flows are collected a single
    // time here.
    val values = assistantPageValues(client, assistant, state)
    assistantOverviewPages(values, onPage)
    assistantOverviewActions(values, onPage, onRestart)
}


// Radial glow from the upper left that fades into the plain card colour.
private fun heroBackdrop(card: Color, glow: Color, dark: Boolean, drawScope: DrawScope): Unit {
    // Dark themes start from a weaker glow. For example, in light mode the centre is 50% of the
    // way from card to glow, fading to 16% at the 0.62 stop and to the plain card at the edge.
    val alpha = if (dark) 0.34f else 0.50f
    val fade = lerp(card, glow, if (dark) 0.12f else 0.16f)
    // On a 360×240 card, the centre is at (64.8, 19.2) and the radius is 1.1 × 360 = 396, so the
    // glow still covers the far corner.
    val heroCenter = Offset(drawScope.size.width * 0.18f, drawScope.size.height * 0.08f)
    drawScope.drawRect(
        brush = Brush.radialGradient(
            0.00f to lerp(card, glow, alpha),
            0.62f to fade,
            1.00f to card,
            center = heroCenter,
            radius = kotlin.math.max(drawScope.size.width, drawScope.size.height) * 1.1f,
        ),
    )
}

private fun heroStatusDescription(online: Boolean, serverName: String, semantics: SemanticsPropertyReceiver): Unit {
    // Accessibility services read this description instead of the visible text with its " · не в
    // сети" suffix, so the online state is spoken both ways.
    semantics.contentDescription = if (online) "$serverName, в сети" else "$serverName, не в сети"
}


/**
 * The assistant's cover — portrait, name, role, the host it lives on, and its
 * latest line.
 */
@Composable
private fun AssistantHeroContent(
    card: Color,
    glow: Color,
    dark: Boolean,
    onEdit: (() -> Unit)?,
    assistant: Assistants.Assistant,
    host: String?,
    online: Boolean,
    last: State<AssistantPreview?>,
    speaks: Boolean,
    session: SessionInfo,
) {
    // drawBehind paints the glow beneath every child and sizes it to the box each time it draws.
    Box(modifier = Modifier.drawBehind { heroBackdrop(card, glow, dark, this) }) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssistantAvatar(assistant.name, assistant.avatar, size = 88.dp)
                Spacer(Modifier.width(14.dp))
                // The 40dp end padding keeps the name and role clear of the edit button in the
                // top-end corner; it is dropped when there is no button.
                Column(modifier = Modifier.weight(1f).padding(end = if (onEdit != null) 40.dp else 0.dp)) {
                    AppText(
                        text = assistant.name,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontSize = 27.sp, letterSpacing = (-0.5).sp, lineHeight = 32.sp,
                        ),
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The role pill exists only when a role is set.
                    assistant.role?.let { role ->
                        Row(
                            modifier = Modifier.padding(top = 5.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(card.copy(alpha = 0.72f))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.Badge, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            AppText(role, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // The host line with its status dot is shown only when some host name is
                    // known.
                    if (host != null) {
                        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(8.dp).clip(CircleShape).background(
                                if (online) LocalExtraColors.current.success else MaterialTheme.colorScheme.outline,
                            ))
                            Spacer(Modifier.width(6.dp))
                            AppText(
                                host + if (online) "" else " · не в сети",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = quietStyle(),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.semantics(mergeDescendants = false) {
                                    heroStatusDescription(online, host, this)
                                },
                            )
                        }
                    }
                }
            }

            // The latest line, in a bubble under the identity. Hidden until there is a line to show.
            last.value?.let { preview ->
                Column(
                    modifier = Modifier.padding(top = 14.dp).widthIn(max = 300.dp)
                        .clip(BUBBLE).background(card).padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    AppText(
                        text = preview.text,
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 20.sp),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (speaks) Icon(
                            Icons.AutoMirrored.Outlined.VolumeUp, "Читает ответы вслух",
                            Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.weight(1f))
                        // Uses the answer's own timestamp when it is positive, else the session's
                        // last activity time.
                        AppText(
                            listTime(preview.at.takeIf { it > 0L } ?: session.lastActivityAt),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        // Edit sits on the card corner.
        if (onEdit != null) {
            // Aligned in the outer Box rather than the Column, so the button overlaps the card
            // corner instead of taking a row.
            Box(Modifier.align(Alignment.TopEnd).padding(10.dp)) {
                CircleButton(
                    icon = Icons.Outlined.Edit,
                    description = "Основное: имя, роль, аватар",
                    onClick = onEdit,
                )
            }
        }
    }
}

@Composable
private fun AssistantBentoCharacterContent(character: String?, about: String) {
    // Dimmer text while no character has been set.
    AppText(
        about,
        style = quietStyle(),
        color = if (character.isNullOrBlank())
            MaterialTheme.colorScheme.onSurfaceVariant
        else
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        maxLines = 3, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun AssistantBentoVoiceContent(speaks: Boolean) {
    // Speaks/silent toggle: pink when on, dim outline colour when off.
    Column {
        VoiceWave(if (speaks) Hue.Pink.color() else MaterialTheme.colorScheme.outlineVariant)
        AppText(
            text = if (speaks) "вслух · вкл." else "вслух · выкл.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = quietStyle(), modifier = Modifier.padding(top = 4.dp),
            maxLines = 1,
        )
    }
}

@Composable
private fun RowScope.AssistantBentoRow(
    onCharacter: () -> Unit,
    onPage: (AssistantPage) -> Unit,
    character: String?,
    about: String,
    speaks: Boolean,
) {
    // The character tile runs whatever action the caller passes; AssistantMain passes a no-op
    // until the character text is known.
    BentoTile("Характер", Modifier.weight(1f), Icons.Outlined.TheaterComedy, Hue.Violet,
              onClick = onCharacter) { AssistantBentoCharacterContent(character, about) }
    BentoTile(
        "Голос", Modifier.weight(1f),
        AssistantPage.Voice.icon, AssistantPage.Voice.hue,
        onClick = remember(onPage) { { onPage(AssistantPage.Voice) } },
    ) { AssistantBentoVoiceContent(speaks) }
}


@Composable
private fun RowScope.assistantBentoTiles(
    state: AssistantSettingsState,
    memory: String,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit,
    assistant: Assistants.Assistant,
) {
    // A null count shows "…" with no unit. Otherwise ruPlural picks one of three word forms for
    // the count, for example 5 with "фактов".
    val facts = state.facts
    BentoTile(
        label = "Память",
        icon = AssistantPage.Memory.icon,
        hue = AssistantPage.Memory.hue,
        value = facts?.toString() ?: "…",
        unit = facts?.let { ruPlural(it, "факт", "факта", "фактов") },
        detail = memory,
        onClick = { onPage(AssistantPage.Memory) },
        modifier = Modifier.weight(1f),
    )
    // The avatar tile shows the portrait at 40dp next to the avatar's title and opens onAvatar.
    BentoTile(
        label = "Аватар",
        icon = Icons.Outlined.Face,
        hue = Hue.Green,
        onClick = onAvatar,
        modifier = Modifier.weight(1f),
        visual = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssistantAvatar(assistant.name, assistant.avatar, size = 40.dp)
                Spacer(Modifier.width(10.dp))
                AppText(
                    assistantAvatarTitle(assistant.avatar),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        },
    )
}

/** Убирает маркеры списка (`- заметка` → `заметка`). */
private fun trimWordMarks(it: String): String =
    it.trim().removePrefix("-").removePrefix("·").trim()

// Semantics block of the voice wave; sets no properties.
private fun SemanticsPropertyReceiver.voiceWaveSemantics() {}


// ── Voice wave ─────────────────────────────────────────────────────────────

/** Draws decorative bars whose heights follow [WAVE]. */
private fun DrawScope.drawVoiceWave(color: Color) {
    val barWidth = 3.dp.toPx()
    val gap = 7.dp.toPx()
    // One bar per 7dp slot, capped at WAVE's 22 entries. For example, a 100dp-wide wave fits 14
    // bars, and anything past 154dp leaves the rest empty.
    val bars = (size.width / gap).toInt().coerceAtMost(WAVE.size)
    repeat(bars) { i ->
        val h = size.height * WAVE[i]
        val x = i * gap
        // Each bar is centred vertically. In the 28dp wave, the first bar at 0.30 is 8.4dp tall
        // and starts 9.8dp down.
        val y = (size.height - h) / 2
        // A corner radius of half the bar width rounds the ends fully.
        drawRoundRect(color, Offset(x, y), Size(barWidth, h), CornerRadius(barWidth / 2))
    }
}

/**
 * The main page of an assistant's settings: its card with the last answer, its tiles, then
 * [content] (the overview's own rows) or the rows to the other pages. A tap on the card's pencil
 * asks to edit the character while the computer is [online].
 */
@Composable
fun AssistantMain(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    state: AssistantSettingsState,
    online: Boolean,
    onPage: (AssistantPage) -> Unit,
    onAvatar: () -> Unit = {},
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val window = remember { BringIntoViewRequester() }
    // Kept as a MutableState rather than a delegate because askCharacterEdit and
    // characterEditAction receive it and set it to open the editor.
    val sheet = remember(a.session.id) { mutableStateOf(false) }
    // These flags, like the sheet flag, are keyed to the session id, so switching assistants
    // closes any open sheet.
    var naming by remember(a.session.id) { mutableStateOf(false) }
    var titling by remember(a.session.id) { mutableStateOf(false) }
    val character = state.character
    // Reassigned on every composition so the draft always refers to the assistant now shown.
    state.draft.a = a
    // The pencil (or Edit from the chat) asks once; the editor opens when the character is read.
    LaunchedEffect(state.askCharacter, character) { askCharacterEdit(state, character, state.draft, false, scope, window, sheet) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The pencil is offered only while the computer is online. Its tap just sets the ask flag,
        // and the effect above does the rest.
        AssistantHero(client, a, prefs, if (online) ({ state.askCharacter = true }) else null)
        AssistantBento(client, a, prefs, controller, state, onPage, onAvatar,
            character?.let { characterEditAction(it, state.draft, false, scope, window, sheet) } ?: {})
        Group {
            NavRow("Имя", icon = Icons.Outlined.Edit, value = a.name, hue = Hue.Blue) { naming = true }
            NavRow("Роль", icon = Icons.Outlined.Badge, value = a.role ?: "Без подписи", hue = Hue.Violet) { titling = true }
        }
        // When a content block is given, it replaces the default page rows entirely.
        if (content != null) content() else assistantOverviewPages(assistantPageValues(client, a, state), onPage)
    }
    // Dismissing the character sheet cancels the draft before hiding the sheet, so unsaved edits
    // are dropped.
    if (sheet.value) CharacterSheet(a, state.draft) { state.draft.cancel(); sheet.value = false }
    if (naming) RenameAssistantSheet(client, a) { naming = false }
    if (titling) AssistantRoleSheet(client, a) { titling = false }
}

/** The rows to the assistant's pages, with each page's value. */
@Composable
private fun ColumnScope.assistantOverviewPages(values: Map<AssistantPage, String?>, onPage: (AssistantPage) -> Unit) {
    // Wraps the page rows in one Group so they render as a single card.
    Group { overviewNavRows(values, onPage) }
}
