package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants

@Composable
private fun ColumnScope.personProfilePageLambda35_1_4_0(
    busy: MutableState<Boolean>,
    checking: MutableState<Boolean>,
) {
    PeopleItemRow("Ключ защиты изменился", Icons.Outlined.GppMaybe, color = RowColors.red, description = "Сервер показывает другой ключ, чем раньше") {
        personProfilePageLambda35_1_4_0_0(busy, checking)
    }
}

@Composable
private fun ColumnScope.personProfilePageLambda35_1_4_2(
    onOpenChat: ((String) -> Unit)?,
    own: Assistants.Assistant,
    teamOpen: MutableState<Boolean>,
) {
    // The chat row is shown only when a chat callback is supplied; the row below is shown in every
    // case.
    if (onOpenChat != null) {
        // The chat is opened by the assistant's session id, not by the assistant itself.
        PeopleItemRow("Открыть чат с ${own.name}", Icons.Outlined.AutoAwesome, color = RowColors.violet, description = "Ваш личный разговор", onClick = { onOpenChat(own.session.id) })
    }
    PeopleItemRow("С другими людьми", Icons.Outlined.Tune, color = RowColors.blue, description = "Что ${own.name} знает и может в личке и в группах", onClick = { personProfilePageLambda28(teamOpen, true) })
}

@Composable
private fun ColumnScope.personProfilePageLambda35_1_4_3(handle: String?) {
    // A missing handle shows a dash, so the row is never blank.
    PeopleInfoRow(handle ?: "—", "Имя пользователя")
}

@Composable
private fun ColumnScope.personProfilePageLambda35_1_4_4(
    mine: Boolean,
    busy: MutableState<Boolean>,
    confirmLink: MutableState<Boolean>,
) {
    // A confirmed link shows a row with no tap action; otherwise the row offers the confirmation.
    if (mine) {
        PeopleItemRow("Мой ассистент", Icons.Outlined.AutoAwesome, color = RowColors.green, description = "Подтверждено вами: в группах он подписан вашим именем")
    } else {
        // Taps are ignored while another operation is in progress
        PeopleItemRow("Это мой ассистент", Icons.Outlined.AutoAwesome, color = RowColors.blue, description = "Бот вашего ассистента: подтвердите, и в группах он будет подписан вашим именем", onClick = {
            if (!personProfilePageLambda4(busy)) {
                personProfilePageLambda25(confirmLink, true)
            }
        })
    }
}
