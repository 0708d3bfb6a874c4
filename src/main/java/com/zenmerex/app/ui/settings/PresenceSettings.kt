/*
 * Builds the Compose settings screen for the on-screen assistant, plus the sheet that hosts it and
 * a do-not-disturb sheet. PresenceSettings reads the current look from prefs as state, and each
 * row writes its change straight back through a prefs setter, so the screen redraws when that flow
 * emits. The caller fills fixed places in the layout with the slot lambdas top, who, face, where
 * and end. PresencePageSheet shows either a platform page or PresenceSettings inside an adaptive
 * sheet. PresenceSettings opens AvatarEmotionsSheet and PresenceQuietSheet through local boolean
 * flags that each sheet's dismiss callback resets.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Grain
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Mood
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsPaused
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.OutfitChoice
import com.zenmerex.app.core.assistants.PresenceBackdrop
import com.zenmerex.app.core.assistants.PresenceIncoming
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.assistants.PresenceStand
import com.zenmerex.app.core.assistants.QuietNight
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.assistants.AvatarEmotionsSheet
import com.zenmerex.app.ui.assistants.FaceChoices
import com.zenmerex.app.ui.chat.PresenceLayoutGroup
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.flow.StateFlow

/**
 * Настройки помощника на экране: форма, фон и эффекты, кто, разговор, где и когда.
 */
@Composable
fun PresenceSettings(
    prefs: AppPrefs,
    client: HappierClient?,
    layoutDefault: PresenceLayout,
    shown: Boolean = true,
    faces: FaceChoices? = null,
    preferred: String? = null,
    speaker: StateFlow<Speaker.State>? = null,
    top: @Composable ColumnScope.() -> Unit = {},
    /** Главная и как её сменить; при null — из prefs под ключом аккаунта. */
    main: Pair<String, (String) -> Unit>? = null,
    who: @Composable ColumnScope.() -> Unit = {},
    face: @Composable ColumnScope.() -> Unit = {},
    where: @Composable ColumnScope.() -> Unit = {},
    overApps: PresenceOverApps? = null,
    end: @Composable ColumnScope.() -> Unit = {},
) {
    // Every row below reads its value from look and writes through a prefs setter, so a row shows
    // its new value only after presenceLook emits it.
    val look by prefs.presenceLook.collectAsState()
    // avatar and quieting open the two sheets drawn after the Column; they are remembered, so a
    // sheet stays open across recompositions until its dismiss callback clears the flag.
    var avatar by remember { mutableStateOf(false) }
    var quieting by remember { mutableStateOf(false) }
    // top and end sit outside the shown check, so the caller's own rows still appear when the
    // presence groups are hidden.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        top()
    if (shown) {
        // Without a client, sessions falls back to an empty map and settings to null, and
        // Assistants.list is called with those.
        val sessions = client?.sessions?.collectAsState()?.value ?: emptyMap()
        val settings = client?.accountSettings?.collectAsState()?.value
        val all = Assistants.list(sessions.values, settings)
        /* Без [main] главная хранится в prefs под ключом аккаунта. */
        val creds = client?.creds
        // The account key is remembered per creds value, so cacheKey runs again only when creds
        // changes.
        val account = remember(creds) { client?.creds?.cacheKey() }
        // If the caller passes main, its value and setter are used as they are. Otherwise the
        // current main is read from prefs under the account key, and the setter writes there. With
        // no account, the read gives null and the setter does nothing. The setter lambda is
        // remembered per account and prefs, so it is the same instance across recompositions.
        val (mainNow, choose) = main ?: (account?.let(prefs::presenceMain) to remember(account, prefs) {
            { key: String -> if (account != null) prefs.setPresenceMain(account, key) }
        })
        // chosen may be null; the layout group then gets an empty name and a null avatar.
        val chosen = PresenceLook.who(all, mainNow)
        PresenceLayoutGroup(prefs, layoutDefault, "Форма", chosen?.name ?: "", chosen?.avatar)
        Group("Фон и эффекты") {
            /* Фон выбирают только для форм Comm и Radio. */
            if (look.form == PresenceLayout.Comm || look.form == PresenceLayout.Radio) {
                // Each backdrop option gets a subtitle: Light gets the soft-light text, and every
                // other entry gets the frame-glass text.
                PickerRow(
                    "Фон",
                    PresenceBackdrop.entries.map { Option(it, it.title, if (it == PresenceBackdrop.Light) "Мягкий свет за лицом в рамке" else "Только стекло рамки") },
                    look.backdrop, icon = Icons.Outlined.Wallpaper, accent = Hue.Blue,
                ) { prefs.setPresenceBackdrop(it) }
                RowDivider()
            }
            PickerRow(
                "Образ",
                OutfitChoice.entries.map { Option(it, it.title) },
                look.outfit, icon = Icons.Rounded.Checkroom, accent = Hue.Orange,
            ) { prefs.setPresenceOutfit(it) }
            RowDivider()
            SwitchRow(
                "Частицы", "Листья и снег у образа", look.particles,
                icon = Icons.Outlined.AcUnit, accent = Hue.Leaf,
            ) { prefs.setPresenceParticles(it) }
            RowDivider()
            SwitchRow(
                "Помехи эфира", "Когда разговор начинается и кончается",
                look.noise, icon = Icons.Outlined.Grain, accent = Hue.Violet,
            ) { prefs.setPresenceNoise(it) }
        }
        Group("Кто") {
            if (client != null) {
                // Options are keyed by Assistants.avatarKey of each session, and the selected key
                // is passed to choose. A null selection is dropped, so this picker never clears
                // the main assistant.
                PickerRow(
                    "Ассистент",
                    all.map { Option(Assistants.avatarKey(it.session), it.name) },
                    chosen?.let { Assistants.avatarKey(it.session) },
                    icon = Icons.Outlined.Face, accent = Hue.Pink,
                ) { key -> key?.let(choose) }
                RowDivider()
                // This only sets the flag; the sheet itself is drawn after the Column and needs a
                // non-null client.
                NavRow(
                    "Аватар и эмоции",
                    icon = Icons.Outlined.Mood, accent = Hue.Amber,
                ) { avatar = true }
                RowDivider()
            }
            // This switch and the who and face slots appear even without a client, unlike the two
            // rows above.
            SwitchRow(
                "Другие — только с новостями", null, look.othersWithNews,
                icon = Icons.Outlined.Group, accent = Hue.Blue,
            ) { prefs.setPresenceOthersWithNews(it) }
            who()
            face()
        }
        Group("Разговор") {
            // The options are written out by hand rather than taken from entries, so each can
            // carry its own subtitle.
            PickerRow(
                "Входящая связь",
                listOf(
                    Option(PresenceIncoming.Agreed, PresenceIncoming.Agreed.title,
                        "Напоминание, о котором вы просили, и «время вышло» помодоро " +
                        "— ассистент выходит на связь сам. Никогда — в «Не беспокоить»."),
                    Option(PresenceIncoming.Off, PresenceIncoming.Off.title, "Только уведомления"),
                ),
                look.incoming, icon = Icons.Outlined.CellTower, accent = Hue.Amber,
            ) { prefs.setPresenceIncoming(it) }
        }
        Group("Где и когда") {
            // Without overApps, the over-apps row and its divider are both skipped. With it,
            // allowed chooses between a switch bound to look.shown and a row whose button calls
            // over.ask.
            overApps?.let { over ->
                if (over.allowed) {
                    SwitchRow("Поверх других приложений", "И без разговора", look.shown,
                        icon = Icons.Outlined.PictureInPicture, accent = Hue.Grey,
                    ) { prefs.setPresenceShown(it) }
                } else {
                    ActionItemRow(
                        "Поверх других приложений", "Телефон ещё не разрешил",
                        Icons.Outlined.PictureInPicture, Hue.Grey,
                    ) { RowActionButton("Разрешить", onClick = { over.ask() }) }
                }
                RowDivider()
            }
            PickerRow(
                "Где стоит",
                PresenceStand.entries.map { Option(it, it.title) },
                look.stand, icon = Icons.Outlined.Place, accent = Hue.Blue,
            ) { prefs.setPresenceStand(it) }
            where()
            RowDivider()
            // When QuietNight.label returns null, the row reads "Выключено". The clock is read
            // during composition, so the label only changes when something recomposes this screen.
            val quiet = QuietNight.label(look.quietUntil, look.quietNight, System.currentTimeMillis())
                ?: "Выключено"
            NavRow("Не беспокоить", null, Icons.Outlined.NotificationsPaused, quiet, Hue.Violet) {
                quieting = true
            }
        }
    }
        end()
    }
    // Both the flag and the client are checked. If the client becomes null while the flag is set,
    // the sheet leaves the screen but the flag stays true.
    if (avatar && client != null) AvatarEmotionsSheet(prefs, client, preferred, faces, speaker) { avatar = false }
    if (quieting) PresenceQuietSheet(prefs) { quieting = false }
}

/**
 * Шторка «Помощник на экране»: страница платформы, если она есть и есть клиент,
 * иначе [PresenceSettings].
 */
@Composable
fun PresencePageSheet(
    client: HappierClient?,
    prefs: AppPrefs,
    onDismiss: () -> Unit,
) {
    // When the platform supplies presencePage and a client exists, that page replaces
    // PresenceSettings entirely.
    val platform = rememberSettingsPlatform()
    AdaptiveSheet(onDismiss) {
        // weight(1f, fill = false) lets the column be shorter than the space the sheet offers but
        // no taller. verticalScroll handles content that exceeds it.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
        ) {
            Text(
                "Помощник на экране",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            )
            val presence = platform.presencePage
            // The fallback passes PresenceLayout.Face as the default layout and leaves every other
            // parameter at its default, so shown is true and all slots are empty.
            if (presence != null && client != null) presence(client)
            else PresenceSettings(prefs, client, PresenceLayout.Face)
        }
    }
}

/** Шторка «Не беспокоить»: выключить, на час, до утра или пока не включат; и ночной режим. */
@Composable
fun PresenceQuietSheet(prefs: AppPrefs, dismiss: () -> Unit) {
    AdaptiveSheet(dismiss) {
        // now is read once per composition and shared by the visibility check and the hour and
        // morning actions, so all of them measure from the same moment.
        val now = System.currentTimeMillis()
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            Text(
                "Не беспокоить",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            )
            Group {
                // The turn-off row appears only while the stored quiet-until time is still ahead
                // of now. Writing 0L, as this row does, puts it in the past for any current clock
                // reading.
                if (prefs.presenceQuietUntil() > now) {
                    ActionRow("Выключить «Не беспокоить»", Icons.Outlined.NotificationsActive) {
                        prefs.setPresenceQuietUntil(0L); dismiss()
                    }
                    RowDivider()
                }
                ActionRow("На час", Icons.Outlined.Schedule) {
                    // 3_600_000 ms is one hour; for example, now = 5_000 stores 3_605_000.
                    prefs.setPresenceQuietUntil(now + 3_600_000); dismiss()
                }
                RowDivider()
                ActionRow("До утра", Icons.Outlined.Bedtime) {
                    // QuietNight.morning computes the end time from now, and that time is stored
                    // as is.
                    prefs.setPresenceQuietUntil(QuietNight.morning(now)); dismiss()
                }
                RowDivider()
                ActionRow("Пока не включу", Icons.Outlined.Block) {
                    // Long.MAX_VALUE stays ahead of any clock reading, so quiet lasts until the
                    // turn-off row resets it. Nothing is added to it, so it cannot overflow.
                    prefs.setPresenceQuietUntil(Long.MAX_VALUE); dismiss()
                }
            }
            Group {
                // The night switch reads and writes its own prefs flag and does not touch the
                // quiet-until time set by the rows above.
                SwitchRow(
                    "Ночью, 23:00–08:00", null, prefs.presenceQuietNight(),
                    icon = Icons.Outlined.Bedtime, accent = Hue.Violet,
                ) { prefs.setPresenceQuietNight(it) }
            }
        }
    }
}
