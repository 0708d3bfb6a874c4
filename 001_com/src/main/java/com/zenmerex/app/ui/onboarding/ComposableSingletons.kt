/*
 * Holds the onboarding screens' fixed pieces of content as composable lambdas, each created once
 * in this object and handed to slots by reference. The receiver type shows where each piece goes:
 * RowScope for row-shaped slots, AnimatedVisibilityScope for the chat exchange that appears step
 * by step, and no receiver for plain slots. Some lambdas plug others into their own slots. The
 * bento tiles use the task and avatar previews, the lock card wraps the lock row, and the chip and
 * sound button use the smaller text, icon and box lambdas.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.BentoRow
import com.zenmerex.app.ui.BentoTile
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.people.PersonAvatar

/** Stateless composable lambdas shared by the onboarding screens. */
object ComposableSingletons {
    /**
     * RowScope receiver lets this text go straight into a row-shaped content slot; the Russian
     * string is the visible label.
     */
    internal val skipTextLambda: @Composable RowScope.() -> Unit = {
        AppText("Пропустить")
    }

    internal val haveAccountTextLambda: @Composable RowScope.() -> Unit = {
        AppText("У меня уже есть аккаунт")
    }

    /**
     * Wraps AssistantsDemo with no arguments so callers can pass it as a slot value.
     */
    internal val assistantsDemoLambda: @Composable () -> Unit = {
        AssistantsDemo()
    }

    /**
     * Preview for the first bento tile, with a 6dp gap between the two task rows.
     */
    internal val miniTasksLambda: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // This task is always marked done; the label is cut off with an ellipsis in the string
            // itself.
            MiniTask("Обновить зав…", done = true)
            // The done flag comes from reached(2400) rather than a constant.
            MiniTask("Починить тест", done = reached(2400))
        }
    }

    /**
     * Three avatars overlap in a 40dp tall box. Each is shifted by i times 26dp, giving offsets 0,
     * 26 and 52dp, so neighbouring 40dp circles overlap by 14dp.
     */
    internal val avatarsLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.height(40.dp)) {
            // Each name is passed twice to PersonAvatar. A 36dp avatar on a 40dp circle in
            // cardColor() leaves a 2dp ring that separates the overlapping avatars.
            listOf("Оля К", "Иван П", "Таня В").forEachIndexed { i, n ->
                Box(
                    Modifier
                        .offset(x = (i * 26).dp)
                        .size(40.dp)
                        .background(cardColor(), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { PersonAvatar(n, n, 36.dp) }
            }
        }
    }

    /**
     * Both tiles take weight 1f, so they split the row width equally whatever their labels.
     */
    internal val bentoRowLambda: @Composable RowScope.() -> Unit = {
        BentoTile(
            title = "Работа",
            modifier = Modifier.weight(1f),
            icon = Icons.Outlined.Terminal,
            hue = Hue.Orange,
            label = "Claude и Codex на вашем ПК",
            miniContent = miniTasksLambda,
        )
        BentoTile(
            title = "Люди",
            modifier = Modifier.weight(1f),
            icon = Icons.Outlined.Groups,
            hue = Hue.Blue,
            label = "Близкие и команда",
            miniContent = avatarsLambda,
        )
    }

    /**
     * clearAndSetSemantics drops the semantics of every tile child and exposes one description. A
     * screen reader then reads this sentence instead of each title, label and preview.
     */
    internal val bentoSectionLambda: @Composable () -> Unit = {
        BentoRow(
            Modifier.clearAndSetSemantics {
                // Keep this text in step with the tile titles and labels above if they change.
                contentDescription =
                    "Работа: Claude и Codex на вашем ПК. Люди: близкие и команда"
            },
            bentoRowLambda,
        )
    }

    /**
     * The icon tile, a 14dp gap and the text column sit vertically centred inside 16dp padding.
     */
    internal val lockRowLambda: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(Icons.Outlined.Lock, Hue.Leaf)
            // weight(1f) gives the column the width left after the icon and gap, so long text
            // wraps.
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    "Ваши данные — у вас",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                AppText(
                    "Чаты и ключи на ПК; доступ к нему с телефона — по вашему разрешению",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = quietStyle(),
                )
            }
        }
    }

    internal val lockCardLambda: @Composable () -> Unit = {
        CardSurface(modifier = Modifier.fillMaxWidth(), content = lockRowLambda)
    }

    /**
     * AnimatedVisibilityScope receivers match AnimatedVisibility content, so the user bubble,
     * typing indicator, reply, chip and sound button can each appear on their own.
     */
    internal val userBubbleLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        Bubble("Напомни завтра позвонить в банк", me = true)
    }

    internal val typingLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        Typing()
    }

    internal val replyBubbleLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        Bubble("Хорошо! Напомню завтра в 9:00. И помню: вы просили узнать про вклад до пятницы.", me = false)
    }

    internal val tomorrowTextLambda: @Composable () -> Unit = {
        AppText("Завтра, 9:00")
    }

    /**
     * A null contentDescription makes the alarm icon decorative; the chip text next to it carries
     * the meaning.
     */
    internal val alarmIconLambda: @Composable () -> Unit = {
        Icon(Icons.Outlined.Alarm, null, modifier = Modifier.size(18.dp))
    }

    internal val reminderChipLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        AppChip(
            false,
            {},
            tomorrowTextLambda,
            leadingIcon = alarmIconLambda,
        )
    }

    /**
     * Unlike the alarm icon, this icon has a contentDescription because it is the only content of
     * its button.
     */
    internal val volumeBoxLambda: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.AutoMirrored.Outlined.VolumeUp,
                contentDescription = "Озвучить",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * The 32dp surface with 12dp corners frames the 18dp icon, which volumeBoxLambda centres.
     */
    internal val volumeButtonLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier.size(32.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            content = volumeBoxLambda,
        )
    }

    /**
     * Same text as haveAccountTextLambda but centred, which only changes the layout when the text
     * spans more than one line.
     */
    internal val haveAccountCenteredTextLambda: @Composable RowScope.() -> Unit = {
        AppText("У меня уже есть аккаунт", textAlign = TextAlign.Center)
    }
}
