/*
 * Helpers and composables for a person's profile screen: plain functions turn a PersonCard into
 * display strings (name, initials, @handle, alias), read a number from the device call log and set
 * a card's phone. SavedProfilePage draws the saved-messages profile as a header inside
 * PeopleProfileBody, followed by a hint. It overlays a compact top bar that ProfileHeaderTrack
 * switches on once the header is under the bar, or that shows whenever the tabs sit at the top.
 * Its message selection is cleared both on back and when the page leaves composition. The
 * remaining private pieces wrap shared buttons and an alert with this screen's layout and state.
 */
package com.zenmerex.app.ui.people

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.provider.CallLog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenmerex.app.R
import com.zenmerex.app.ui.RowActionButton
import kotlin.collections.listOfNotNull
import kotlin.jvm.functions.Function3

// === Профиль знакомого. ===

internal const val PERSON_PET = "Питомец"
/**
 * PERSON_PET is listed through the shared constant, so a comparison against PERSON_PET matches
 * this entry exactly.
 */
internal val personRelations = listOf("Ребёнок", PERSON_PET, "Сосед", "Коллега", "Подрядчик")

/**
 * The display name wins if it is not blank, and it is returned untrimmed. Otherwise the trimmed
 * first and last names are joined, so " Ann " and "" give "Ann". If both are empty, the
 * saved-messages title is returned.
 */
internal fun personName(card: PersonCard, resources: Resources): String {
    card.displayName?.takeIf { it.isNotBlank() }?.let { return it }
    val parts = listOf(card.firstName, card.lastName)
        .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
        ?: resources.getString(R.string.saved_messages_title)
}

/**
 * A null card and a card of kind KIND_SAVED both get the fixed saved initials.
 */
internal fun personInitials(card: PersonCard?, resources: Resources): String {
    if (card == null || card.kind() == PeopleDb.KIND_SAVED) return resources.getString(R.string.people_saved_initials)
    val name = distinctNames(card).firstOrNull().orEmpty()
    // The first letters of at most two non-empty words are used, so "Anna Maria Lee" gives "AM"
    // and an empty name gives "".
    return name.split(" ").filter(String::isNotEmpty).take(2).joinToString("") { it.take(1) }
}

// Ник с «@» впереди. Пусто — когда ника нет.
internal fun personAt(card: PersonCard): String {
    val username = card.username ?: return ""
    if (username.isBlank()) return ""
    // "ann" becomes "@ann", while "@ann" is kept unchanged.
    return if (username.startsWith("@")) username else "@$username"
}

/**
 * Null when the alias is missing or only whitespace; otherwise it is returned trimmed.
 */
internal fun personAlias(card: PersonCard): String? = card.alias?.trim()?.takeIf { it.isNotEmpty() }

// Номер из самого свежего вызова в журнале.
@SuppressLint("MissingPermission")
internal fun personPhone(context: Context, number: String): String {
    // Returns "" for a blank number, for a missing READ_CALL_LOG permission, for no matching call
    // and for any exception thrown by the query.
    if (number.isBlank()) return ""
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return ""
    return runCatching {
        // The query keeps only calls whose number equals the argument, newest first, and reads the
        // first row's number trimmed.
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER),
            "${CallLog.Calls.NUMBER}=?",
            arrayOf(number),
            "${CallLog.Calls.DATE} DESC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.trim().orEmpty() else ""
        } ?: ""
    }.getOrDefault("")
}

// Непереданный телефон не затираем.
internal fun PersonCard.withPhone(phone: String?, savedAt: Long): PersonCard {
    // The card is replaced only for a non-blank phone that differs from the current one; otherwise
    // the same instance comes back with updatedAt untouched.
    val changed = !phone.isNullOrBlank() && phone != this.phone
    return if (changed) copy(phone = phone, updatedAt = savedAt) else this
}

// Кнопка действия над человеком.
@Composable
private fun RowScope.PersonAction(
    icon: ImageVector?,
    label: String,
    body: (@Composable RowScope.() -> Unit)? = null,
    onClick: (() -> Unit)?,
    enabled: Boolean = true
) {
    // weight(1f) makes the actions placed in one row share the free width equally.
    CompactToolCard(
        icon = icon,
        label = label,
        body = body,
        enabled = enabled,
        modifier = Modifier.weight(1f),
        onClick = onClick
    )
}

@Composable
private fun SavedProfilePage(
    onBack: () -> Unit,
    sharedMedia: Function3<Any?, Any?, Any?, Unit>,
    tabsAtTop: Boolean,
    panel: Boolean
) {
    val name = stringResource(R.string.saved_messages_title)
    // Keyed on the name, so a new selection is created when the title string changes.
    val selection = remember(name) { MessageSelection(name) }
    val dark = isSystemInDarkTheme()
    val status = stringResource(R.string.saved_messages_status)
    val track = remember { ProfileHeaderTrack() }
    // Назад стирает выделение и закрывает страницу; при уходе выделение тоже стирается.
    BackHandler(enabled = true) { selection.clear(); onBack() }
    DisposableEffect(Unit) { onDispose(selection::clear) }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val width = maxWidth
        val bar = profileBarHeight()
        // The bar height is converted from dp to pixels before being passed to the track.
        val overHeader = track.under(LocalDensity.current.run { bar.toPx() })
        PeopleProfileBody(
            modifier = Modifier.fillMaxSize().clipToBounds(),
            sharedMedia = sharedMedia,
            bar = bar
        ) {
            val headerModifier = Modifier.profileHeader(track)
            val tone = personTone(name)
            // В боковой панели кнопки «Чат» нет.
            val buttons = listOfNotNull(
                if (!panel) HeaderButton("Чат", Icons.AutoMirrored.Outlined.Chat, onBack) else null
            )
            ProfileHeader(
                headerModifier,
                width,
                name,
                status,
                tone,
                dark,
                null,
                name,
                name,
                0f,
                remember { {} },
                buttons,
                content = {}
            )
            Spacer(modifier = Modifier.height(12.dp))
            Column(
                modifier = Modifier.padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PeopleHint("Сюда можно переслать сообщение или отправить заметку себе. Видно только вам — на всех ваших устройствах.")
                Spacer(modifier = Modifier.height(4.dp))
            }
        }
        // Компактная строка, когда вкладки наверху или шапка ушла под неё.
        ProfileTopBar(name, status, tabsAtTop || !overHeader, onBack, panel, true)
    }
}

// Смещение фото при перетаскивании.
private fun photoPullDrag(pull: PhotoPull): (Float) -> Unit = { pull.distance = it }

/**
 * A single shared alert with only a dismiss button.
 */
private val MessageJumpGoneAlert = DeleteMessageAlert(
    title = "Сообщение удалено",
    message = "Его нельзя открыть в переписке.",
    negative = "ОК"
)

// Кнопка «Сверить» в строке человека: недоступна, пока идёт работа.
@Composable
private fun RowScope.personProfileRowAction(
    busy: MutableState<Boolean>,
    checking: MutableState<Boolean>
) {
    // The button reads busy.value, so it recomposes and re-enables when the work ends; the
    // remembered click handler only sets checking to true.
    RowActionButton(
        "Сверить",
        !busy.value,
        onClick = remember { { checking.value = true } }
    )
}
