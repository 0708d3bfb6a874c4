/*
 * Lets a phone sign in by scanning a QR code or pasting its text, and sends that text to one of
 * two pairing flows or to a friend-invite callback. PcJoinPanel holds the state (current pairing
 * step, running job, manual text and warning message) and passes all of it to consider. consider
 * parses the text, reports input it cannot use, and launches one coroutine that writes each
 * pairing step back into the shared step state. The panel then reads that step and whether the job
 * is still active to choose between the code-check card, a plain progress row and the idle
 * scanner. A run that returns a non-null result ends in onJoined.
 */
package com.zenmerex.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.CodeDigits
import com.zenmerex.app.ui.FieldBlock
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.people.QrScanArea
import com.zenmerex.app.ui.theme.LocalExtraColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Панель входа телефона по QR или ссылке. Два пути:
 *  - QR контура → [ContourPairing.PhoneJoin]: показывает цифры кода, пока их сверяют
 *    на другом устройстве, ожидание подтверждения — спиннер.
 *  - ключ пары → [DevicePairing.NewDevice].
 * Успех — один путь: `onJoined` с Credentials (+ маршрут, если сервер его вернул).
 */
const val OWN_SERVER_LATER =
    "Этот компьютер работает со своим сервером. Подключить к нему iPhone пока нельзя — " +
        "это появится в следующей версии. Сейчас на iPhone можно войти в аккаунт на сервере " +
        "ZenmeRex: ключом восстановления или по QR с другого телефона."

/**
 * With ownServer false, consider refuses contour QR codes and shows OWN_SERVER_LATER instead. When
 * onFriendInvite is given, friend QR cards that carry an invite go to it instead of producing a
 * warning.
 */
@Composable
fun PcJoinPanel(
    onJoined: (Credentials, TunnelRoute?) -> Unit,
    onBack: () -> Unit,
    onFriendInvite: ((FriendInvite.Card) -> Unit)? = null,
    ownServer: Boolean = true,
    // Внутри общего контейнера свое «Назад» не рисуем (отмена во время сверки кода остается).
    framed: Boolean = false,
) {
    // This scope is tied to the composition, so leaving the screen cancels any pairing job
    // launched from it.
    val scope = rememberCoroutineScope()
    // The pairing coroutine writes this value; null means no attempt yet or a fresh attempt that
    // has just started.
    val step = remember { mutableStateOf<ContourPairing.PhoneJoin.Step?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    val manual = remember { mutableStateOf("") }
    // Отдельно от step: сообщение нужно и на старте (шага PhoneJoin еще нет), а сам
    // шаг Failed стирается следующей попыткой.
    val message = remember { mutableStateOf<String?>(null) }
    // The local copy lets the branches below smart-cast it to Confirm or Failed.
    val s = step.value
    // A null job, or one that has finished or been cancelled, counts as not working. For example,
    // a Confirm step left over after its job ended falls through to the idle scanner.
    val working = job.value?.isActive == true

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (s is ContourPairing.PhoneJoin.Step.Confirm && working) {
            // Показать код и ждать подтверждения на другом устройстве.
            CardSurface(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.CheckCircle,
                            null,
                            Modifier.size(22.dp),
                            tint = LocalExtraColors.current.success,
                        )
                        Spacer(Modifier.width(8.dp))
                        AppText(
                            "QR-код прочитан",
                            color = LocalExtraColors.current.success,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    AppText(
                        "Сверьте код с другим устройством",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The code is read from the Confirm step through the smart cast made by the
                    // branch condition.
                    CodeDigits(s.code)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        AppText(
                            "Подтвердите там, что коды совпадают",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = quietStyle(),
                        )
                    }
                    // Отмена прерывает сопряжение и возвращает назад.
                    PillButton(
                        "Отмена",
                        {
                            // The job is cancelled before onBack, so the pairing coroutine is
                            // stopped before the caller navigates away.
                            job.value?.cancel()
                            onBack()
                        },
                        Modifier.fillMaxWidth(),
                        ButtonKind.Secondary,
                        ButtonSize.Large,
                    )
                }
            }
        } else if (working) {
            // This row is shown for any active job without a current Confirm step, such as the
            // moment before the first step arrives.
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                AppText("Подключаюсь…", style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            // Состояние простоя — скан QR.
            AppText(
                "Откройте ZenmeRex там, где вы уже вошли (на телефоне или компьютере): " +
                    "Настройки → «Аккаунт и устройства» → «Подключить телефон». Наведите камеру на QR.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = quietStyle(),
            )
            // Every decoded scan goes through consider, whose guard drops scans that arrive while
            // a job is running.
            QrScanArea {
                consider(onFriendInvite, ownServer, scope, job, message, step, onJoined, it)
            }
        }

        (s as? ContourPairing.PhoneJoin.Step.Failed)
            ?.takeIf { !working }
            ?.let {
                // The notice appears only when no job is active, so it never overlaps the progress
                // views.
                Notice(
                    it.message,
                    title = "Не удалось войти",
                    icon = Icons.Outlined.ErrorOutline,
                    tone = NoticeTone.Danger,
                )
            }
        // A warning from consider stays visible in every state until the next accepted launch
        // clears it.
        message.value?.let { Notice(it, tone = NoticeTone.Warning) }

        // Hiding manual entry while working keeps a second attempt from starting next to the
        // running one.
        if (!working) {
            // Ручной ввод — запасной путь.
            Group("Без камеры") {
                FieldBlock(null) {
                    AppTextField(
                        manual.value,
                        { manual.value = it },
                        Modifier.fillMaxWidth(),
                        label = { AppText("Ссылка") },
                        singleLine = true,
                    )
                }
                // The action is disabled for blank text; otherwise the same consider path as a
                // scan handles the text after trimming.
                ActionRow("Подключиться по ссылке", Icons.Outlined.Link, actionEnabled = manual.value.isNotBlank()) {
                    consider(onFriendInvite, ownServer, scope, job, message, step, onJoined, manual.value)
                }
            }
        }
        // Без общего контейнера панель сама рисует возврат; во время сверки кода отмена уже есть выше.
        if (!framed && !(s is ContourPairing.PhoneJoin.Step.Confirm && working)) {
            // The label reads Отмена while a job runs and Назад otherwise. The cancel call does
            // nothing when the job is null or already complete.
            TextButton(onClick = {
                job.value?.cancel()
                onBack()
            }) { AppText(if (working) "Отмена" else "Назад") }
        }
    }
}

private fun consider(
    onFriendInvite: ((FriendInvite.Card) -> Unit)?,
    ownServer: Boolean,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    message: MutableState<String?>,
    step: MutableState<ContourPairing.PhoneJoin.Step?>,
    onJoined: (Credentials, TunnelRoute?) -> Unit,
    text: String,
) {
    // Input is ignored while a job is active, so a scanner that fires repeatedly on one QR starts
    // only one pairing.
    if (job.value?.isActive == true) return
    // The label is capped at 120 characters, however long PlatformInfo.model is.
    val label = ("Телефон " + PlatformInfo.model).take(120)
    val invite = ContourPairing.parse(text.trim())
    // Key-pair parsing is tried only when contour parsing fails, so text that both parsers accept
    // takes the contour path.
    val device = if (invite == null) DevicePairing.parse(text.trim()) else null
    if (invite == null && device == null) {
        // Не QR входа — пробуем QR друга.
        val friend = FriendInvite.parse(text.trim())
        // There are three outcomes: a friend card with an invite and a callback is handed over,
        // leaving message unchanged; any other friend card gets the sign-in-first hint; unparsed
        // text gets the not-a-login-QR warning.
        if (friend != null && friend.invite != null && onFriendInvite != null) onFriendInvite(friend)
        else message.value = if (friend != null) {
            "Это QR друга. Сначала войдите в ZenmeRex, потом добавьте друга в «Люди» → «Добавить по QR»"
        } else "Это не QR входа ZenmeRex"
        return
    }
    // QR контура при ownServer = false не принимаем (см. OWN_SERVER_LATER).
    if (invite != null && !ownServer) {
        message.value = OWN_SERVER_LATER
        return
    }
    // The old warning and step are cleared before launching, so a stale Failed notice or message
    // does not stay on screen during the new attempt.
    message.value = null
    step.value = null
    // The stored job drives `working` in the panel and the guard at the top of this function.
    job.value = scope.launch {
        if (invite != null) {
            // Each step reported by run overwrites the shared step. A non-null result carries the
            // credentials first and the route second.
            ContourPairing.PhoneJoin(invite, label).run { step.value = it }?.let {
                onJoined(it.first, it.second)
            }
        } else {
            // Путь ключа пары.
            DevicePairing.NewDevice(device!!, label).run { step.value = it }?.let {
                // This path has no route, so onJoined receives null for it.
                onJoined(it, null)
            }
        }
    }
}
