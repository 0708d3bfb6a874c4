/*
 * Renders one person's profile: a header with photo, status and actions, then cards chosen by who
 * the person is. The friends list and settings are collected as state, so the status text and the
 * own-assistant lookup recompute when those emit. Per-person flags (busy, checking, link confirm,
 * error) are remembered keyed on personId, so switching profiles starts them fresh.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.games.PersonGamesBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun PersonProfilePage(
  personId: String?,
  client: HappierClient,
  directId: String?,
  panel: Boolean,
  onOpenChat: (String) -> Unit,
  onBack: () -> Unit,
  muted: Boolean,
  onMute: () -> Unit,
  track: ProfileHeaderTrack,
  open: Float,
  dragHost: Modifier = Modifier,
  onPlay: (() -> Unit)? = null,
) {
  // A null id shows the empty placeholder and returns, so every later line may treat personId as
  // non-null.
  if (personId == null) { Empty(); return }
  val width = LocalConfiguration.current.screenWidthDp.dp
  val name = remember(personId) { personDisplayName(personId) }
  // True only when directId is non-null and matches under PeopleKeys.sameId; the card choices
  // below depend on this flag.
  val mine = remember(personId, directId) { directId != null && PeopleKeys.sameId(personId, directId) }
  val status = remember(personId, directId, client.friends.collectAsState().value) {
    val rel = client.friendRel(personId)
    when {
      // Order matters: an exact string match wins over mine, so an id that matches only through
      // sameId is labelled as saved on the device. Relation strings are consulted only when
      // neither applies, and keying on friends.value makes the label follow relation changes.
      personId == directId -> "это вы"
      mine -> "сохранено на устройстве"
      rel == "friend" -> "в списке друзей"
      rel == "pending_out" -> "запрос отправлен"
      rel == "pending_in" -> "ждёт вашего ответа"
      rel == "rejected" -> "можно пригласить снова"
      else -> "сначала сверьте отпечаток ключа"
    }
  }
  val ctx = LocalContext.current
  val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
  val picture = rememberPersonPhoto(client, personId, ctx)
  val pull = rememberPhotoPull()
  val gallery = rememberProfileGallery(client, personId)
  val busy = remember(personId) { mutableStateOf(false) }
  // Skipped for the person's own id. Otherwise each id goes through uuid and falls back to the raw
  // string when uuid returns null. A non-null result brings up the warning card below.
  val changed = remember(personId, directId) {
    if (mine) null else client.peerKeyChange(uuid(personId) ?: personId, directId?.let { uuid(it) ?: it })
  }
  val checking = remember(personId) { mutableStateOf(false) }
  val settings = client.settings.collectAsState()
  val teamOpen = remember(personId) { mutableStateOf(false) }
  // Handle is read once per personId, so later values of connected(client) are not picked up here.
  // The effect reruns when personId or handle changes and replaces claim with linkedId's result.
  val handle = remember(personId) { connected(client).value }
  val claim = remember(personId) { mutableStateOf<String?>(null) }
  LaunchedEffect(personId, handle) { claim.value = linkedId(client, personId, handle) }
  val confirmLink = remember(personId) { mutableStateOf(false) }
  val error = remember(personId) { mutableStateOf<String?>(null) }

  // Drags are forwarded only while pull.dragModifier is true, and each event launches its own
  // coroutine on the main dispatcher to call drag.
  fun onPullDrag(pull: PhotoPull, dy: Float) {
    if (pull.dragModifier) {
      CoroutineScope(Dispatchers.Main).launch { pull.drag(dy) }
    }
  }
  val teleIn = entranceShift()
  PeopleProfileBody(modifier = Modifier.fillMaxSize().then(dragHost).offset(x = teleIn)) {
    val header = Modifier.profileHeader(track)
    val tone = personTone(personId)
    val badge = rememberPersonBadge(client, personId)
    ProfileHeader(
      modifier = header,
      width = width,
      name = name,
      status = status,
      tone = tone,
      dark = dark,
      picture = picture,
      pictureName = name,
      pictureId = personId,
      open = open,
      onPhotoTap = { if (picture != null) pull.toggle() },
      actions = listOfNotNull(
        if (!panel) HeaderButton(name = "Чат", icon = Icons.AutoMirrored.Outlined.Chat, onClick = onBack) else null,
        muteButton(muted, onMute),
        if (onPlay != null) HeaderButton(name = "Сыграть", icon = Icons.Outlined.SportsEsports, onClick = onPlay) else null,
      ),
      busy = busy.value,
      onPhotoDrag = { onPullDrag(pull, it) },
      gallery = gallery,
      onOpenGallery = { pull.setFull(true) },
      verified = badge,
    )
    Spacer(Modifier.height(12.dp))
    Column(
      modifier = Modifier.padding(horizontal = 12.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      if (changed != null) {
        PeopleCard {
          peopleCardActions(busy = busy, checking = checking, scope = this)
        }
        PeopleHint("Попросите друга открыть «Люди» → «Пригласить друга» и сверьте его QR: если ключ тот же, предупреждение уйдёт. Переустановка ZenmeRex ключ не меняет — новый ключ повод насторожиться. Пока ключ не сверен, новые чаты с ним не создаются.")
        Spacer(Modifier.height(8.dp))
      }
      // The assistant lookup runs only for the person's own id and is keyed on settings and mine.
      // Sessions are read at that moment but are not a key.
      val own = remember(settings.value, mine) {
        if (mine) OwnAssistants.bots(settings.value, client.sessions.value.values)[personId] else null
      }
      // An assistant gets the chat invite card, and anyone else gets the handle card and the games
      // block instead.
      if (own != null) {
        PeopleCard { chatInvite(onOpenChat, own, teamOpen, scope = this) }
        PeopleHint("Здесь ${own.name} пишет вам о группах: спрашивает, отвечать ли в новой, и передаёт сказанное для вас.")
        Spacer(Modifier.height(12.dp))
      } else {
        PeopleCard { handleContent(handle) }
        Spacer(Modifier.height(12.dp))
        PersonGamesBlock(client, personId, name)
      }
      // The link card needs a profile that is not an assistant and is either the user's own or has
      // a claim from linkedId.
      if (own == null && (mine || claim.value != null)) {
        PeopleCard { linkContent(mine, busy, confirmLink) }
        Spacer(Modifier.height(12.dp))
      }
      val failure = error.value
      if (failure != null) {
        AppText(modifier = Modifier.padding(8.dp), text = failure, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
      }
      Spacer(Modifier.height(4.dp))
    }
  }
}
