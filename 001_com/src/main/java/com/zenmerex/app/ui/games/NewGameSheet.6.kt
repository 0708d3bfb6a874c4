package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.PictureChoices
import com.zenmerex.app.ui.PictureFrame
import com.zenmerex.app.ui.PictureOption

/** Scrollable body of the new-game sheet: opponent picker, model card, colour picker and start buttons. */
@Composable
private fun ColumnScope.newGameSheetContent(
    assistants: List<Assistants.Assistant>,
    onFriend: ((GameKind) -> Unit)?,
    chosen: Assistants.Assistant?,
    kind: GameKind,
    prefs: GameSettings,
    client: HappierClient,
    onStart: (Assistants.Assistant, GameSettings, Side?) -> Unit,
    who: MutableState<String?>,
    models: MutableState<List<String>>,
    color: MutableState<Side?>,
) {
    // Padding comes after verticalScroll, so it is applied inside the scrolled content and the
    // bottom gap stays below the last item instead of clipping it.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp)
    ) {
        AppText(
            "Новая партия",
            Modifier.padding(start = 4.dp, bottom = 4.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Heading("Соперник")
        // Only assistants with an avatar are offered; the friend seat is always appended.
        val options = assistants.mapNotNull { a ->
            Assistants.avatarKey(a.session)?.let { key ->
                PictureOption(key, a.name) { AssistantAvatar(a) }
            }
        } + PictureOption("@friend", "Друг", onFriend == null) {
            Icon(Icons.Outlined.Person, contentDescription = null, modifier = Modifier.align(Alignment.Center))
        }
        PictureChoices(
            options,
            who.value,
            frame = PictureFrame.Circle,
            note = if (assistants.isEmpty())
                "Ассистента пока нет — сыграйте с другом. Ассистент тоже будет играть с вами, когда вы его заведёте."
            else null,
        ) { who.value = it }
        // "@friend" is the key given to the friend option above.
        val friend = who.value == "@friend"
        // The model card needs both a chosen assistant and a picked seat; a picked seat alone
        // shows nothing while chosen is null.
        if (chosen != null && who.value != null && !friend) {
            CardSurface(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                ModelPicker(chosen, prefs, who, models)
            }
        }
        if (friend) {
            AppText(
                "Откроется стол на двоих — позовите друга из «Людей». Белые и чёрные — по жребию.",
                Modifier.padding(start = 8.dp, top = 12.dp, end = 8.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            PillButton(
                "Открыть стол",
                { onFriend?.invoke(kind) },
                Modifier.fillMaxWidth().padding(top = 16.dp),
            )
            // A friend game has no colour choice and no assistant start.
            return@Column
        }
        Heading("Ваш цвет")
        PictureChoices(
            listOf<PictureOption<Side?>>(
                PictureOption(Side.White, "Белые") {
                    Box(Modifier.fillMaxSize().background(Color.White))
                },
                PictureOption(null, "Случайно") {
                    AppText("?", Modifier.align(Alignment.Center))
                },
                PictureOption(Side.Black, "Чёрные") {
                    Box(Modifier.fillMaxSize().background(Color.Black))
                },
            ),
            color.value,
            frame = PictureFrame.Circle,
        ) { color.value = it }
        // Enabled only while chosen is non-null, yet startGame still takes the nullable value.
        PillButton(
            "Начать партию",
            { startGame(chosen, prefs, client, onStart, kind, who, color) },
            Modifier.fillMaxWidth().padding(top = 16.dp),
            enabled = chosen != null,
        )
    }
}
