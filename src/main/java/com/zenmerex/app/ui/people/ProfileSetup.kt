/*
 * Runs the profile setup prompt. ProfilePromptOnEntry loads the profile, retrying every 20 seconds
 * until it arrives. It asks ProfilePrompt.due whether to prompt and remembers that profile's id.
 * The sheet shows only while the live client.me has the same id. ProfileSetupSheet edits the
 * photo, the name and, optionally, the username; Done saves the name and then the username before
 * calling onDone, while Later or dismissing calls onLater. rememberProfilePhoto gives the sheet a
 * ProfilePhoto whose choice uploads or removes the avatar; its busy flag and note feed the sheet's
 * spinner and message.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.ProfilePrompt
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.AppText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * При входе загружает профиль и, если [ProfilePrompt.due] велит, показывает [ProfileSetupSheet].
 * «Позже» сохраняет отметку в [AppPrefs].
 */
@Composable
fun ProfilePromptOnEntry(client: HappierClient, prefs: AppPrefs?) {
    // This is re-read from the current features on each recomposition, while the decision in the
    // effect reads the features again at the moment the profile arrives.
    val asksUsernames = ProfilePrompt.usernames(client.features.value)
    // This is the id of the profile the prompt was decided for, and null hides the sheet. Because
    // the effect stops after its first loaded profile, resetting this in onDone or onLater keeps
    // the sheet closed for the rest of this composition.
    var askedId by remember { mutableStateOf<String?>(null) }
    val me by client.me.collectAsState()
    // Keyed on Unit, so it runs once each time this enters composition, not on profile or feature
    // changes.
    LaunchedEffect(Unit) {
        // Свежий профиль с сервера; пока не загрузится — повтор через 20 с.
        while (true) {
            val profile = try {
                client.loadProfile()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure is handled like a missing profile: wait 20 seconds and try
                // again.
                null
            }
            if (profile != null) {
                // due gets the stored later mark (null when prefs is null), the current time in
                // milliseconds and whether usernames are asked.
                if (ProfilePrompt.due(profile, prefs?.profilePromptLater, System.currentTimeMillis(), ProfilePrompt.usernames(client.features.value))) {
                    askedId = profile.id
                }
                // The loop ends after the first loaded profile whether or not the prompt is due.
                break
            }
            delay(20_000)
        }
    }
    val id = askedId
    val profile = me
    // While me is null or belongs to another id, nothing is shown but askedId is kept, so the
    // sheet appears once me matches.
    if (id == null || profile == null || profile.id != id) return
    ProfileSetupSheet(
        client = client,
        me = profile,
        onDone = { askedId = null },
        onLater = {
            prefs?.profilePromptLater = ProfilePrompt.laterMark(id, System.currentTimeMillis())
            askedId = null
        },
        usernames = asksUsernames,
    )
}

/**
 * Шит настройки профиля: фото, имя и, если [usernames], имя пользователя.
 */
@Composable
fun ProfileSetupSheet(
    client: HappierClient,
    me: People.Profile,
    onDone: () -> Unit,
    onLater: () -> Unit,
    usernames: Boolean = true,
    /** Ошибка, показанная сразу при открытии шита. */
    startError: String? = null,
) {
    val scope = rememberCoroutineScope()
    // A null URL means no photo, which switches the button label to choosing and disables removal
    // in rememberProfilePhoto.
    val photoUrl = LocalPersonAvatars.current[me.id]
    val photo = rememberRemotePicture(photoUrl)
    val profilePhoto = rememberProfilePhoto(client, photoUrl != null)
    val name = rememberNameDraft(me)
    // This stays null until the field is edited, and while it is null the shown value is a
    // suggestion built from the joined name, so it follows name edits. After the first edit, the
    // typed text is kept.
    var username by remember { mutableStateOf<String?>(me.username) }
    val typed = username ?: ProfilePrompt.suggestUsername(name.joined)
    // A blank username shows no error text, but canSave still refuses it when usernames are asked.
    val usernameError = if (typed.isBlank()) null else People.usernameProblem(typed)
    var busy by remember { mutableStateOf(false) }
    // ошибка сохранения; сбрасывается при новой попытке
    var error by remember { mutableStateOf(startError) }
    // Saving needs a non-empty name with no problem and, only when usernames are asked, a
    // non-blank username with no problem.
    val canSave = name.joined.isNotEmpty() && name.problem == null &&
        (!usernames || (typed.isNotBlank() && usernameError == null))
    // Dismissing the sheet counts as choosing Later, so in ProfilePromptOnEntry it also stores the
    // later mark.
    AdaptiveSheet(onDismiss = onLater, skipPartiallyExpanded = true) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(96.dp).clip(CircleShape).clickable(onClickLabel = "Выбрать фото", onClick = { profilePhoto.open() }),
                contentAlignment = Alignment.Center,
            ) {
                PersonAvatar(name.joined.ifBlank { "?" }, me.id, 96.dp, photo)
                // This dims the avatar with a spinner while the photo work is marked busy.
                if (profilePhoto.busy) {
                    Box(
                        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
                    }
                }
            }
            TextButton(onClick = profilePhoto::open, enabled = !profilePhoto.busy) {
                Icon(Icons.Outlined.AddAPhoto, contentDescription = null, Modifier.padding(end = 8.dp).size(20.dp))
                AppText(if (photoUrl != null) "Изменить фото" else "Выбрать фото")
            }
            AppText("Как вас зовут?", style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            AppText(
                "Так вас увидят друзья и участники групп. Фото можно добавить и позже.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // The note is a text and error-flag pair: the error colour is used when the flag is
            // true, and the primary colour otherwise.
            profilePhoto.note?.let { (text, isError) ->
                AppText(
                    text,
                    color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }

            Column(Modifier.fillMaxWidth()) {
                NameCard(name)
                if (!usernames) {
                    // Without the username field, the save error replaces the name hint; otherwise
                    // it appears under the username field.
                    PeopleHint(error ?: name.problem ?: "Имя видят друзья — в списке и в чатах.")
                } else {
                    PeopleHint(name.problem ?: "Имя видят друзья — в списке и в чатах.")
                    PeopleCard("Имя пользователя") {
                        ProfileLine(
                            value = typed,
                            onChange = { username = it },
                            placeholder = "имя_пользователя",
                            prefix = "@",
                            lowercase = true,
                        )
                    }
                    PeopleHint(error ?: usernameError ?: "По нему вас найдут друзья. Латинские буквы, цифры, «_» и «-».")
                }
            }

            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // The name is sent first and then the username. If setName throws, the
                        // username is not sent. If only setUsername fails, the name stays sent and
                        // the error is shown. The username is sent only when its normalized form
                        // differs from the username currently held in client.me.
                        val done = runCatching {
                            if (name.changed) client.setName(name.joined)
                            if (usernames && People.normalizeUsername(typed) != client.me.value?.username) {
                                client.setUsername(typed)
                            }
                        }
                        // onDone runs only on success, and busy is cleared afterwards on both
                        // paths.
                        done.onSuccess { onDone() }
                        done.exceptionOrNull()?.let {
                            // The failure becomes display text, with a generic fallback message.
                            error = ErrorText.of(it, "Не сохранилось")
                        }
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = canSave && !busy,
            ) {
                // A spinner replaces the label while saving.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    AppText("Готово")
                }
            }
            // Later is disabled during a save, so the sheet cannot be closed mid-request through
            // this button.
            TextButton(
                onClick = onLater,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                enabled = !busy,
            ) { AppText("Позже") }
        }
    }
}

/** The name fields of [me], kept while the same profile is edited. */
@Composable
internal fun rememberNameDraft(me: People.Profile): NameDraft =
    remember(me.id) { NameDraft(me.firstName.orEmpty(), me.lastName.orEmpty()) }

/**
 * The profile photo button: opening picks a picture, sends it as JPEG as the new avatar and notes
 * the outcome; removing (when [hasPhoto]) drops the avatar.
 */
@Composable
internal fun rememberProfilePhoto(client: HappierClient, hasPhoto: Boolean): ProfilePhoto {
    // The desktop window is the parent of the file picker dialog.
    val window = com.zenmerex.desktop.LocalAppWindow.current
    val scope = rememberCoroutineScope()
    // One ProfilePhoto per client keeps busy and note across recompositions. Only its choice is
    // reassigned, and it is cached until the client, photo presence or window changes.
    val photo = remember(client) { ProfilePhoto(null) }
    photo.choice = remember(client, hasPhoto, window) {
        PhotoChoice(
            open = {
                com.zenmerex.desktop.DesktopDialogs.pickFiles(window, images = true).firstOrNull()?.let { file ->
                    photo.busy = true
                    scope.launch {
                        // Decoding runs on the IO dispatcher. A null result from preparePhoto
                        // becomes an error asking for a JPEG or PNG picture.
                        updateProfilePhoto(photo, client) {
                            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { preparePhoto(file) }?.jpeg ?: error("Эту картинку не получилось прочитать. Выберите картинку JPEG или PNG")
                        }
                    }
                }
            },
            remove = {
                if (hasPhoto) {
                    // Removal only starts when a photo exists, and busy is set before the
                    // coroutine launches.
                    photo.busy = true
                    scope.launch { removeProfilePhoto(photo, client) {} }
                }
            },
        )
    }
    return photo
}
