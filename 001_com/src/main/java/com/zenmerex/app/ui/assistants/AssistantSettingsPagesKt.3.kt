package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.CoroutineScope

// Content of the restart sheet: its title, the three restart options, the card shown
// while messages are waiting, and the current notice, if any.
@Composable
internal fun ColumnScope.restartSheetContent(
    name: String,
    blocker: String?,
    state: AssistantSettingsState,
    scope: CoroutineScope,
    client: HappierClient,
    session: SessionInfo,
    last: ContextRefresh.Entry?,
    online: Boolean,
    waiting: Int,
    said: MutableState<String?>,
    asking: MutableState<Boolean>,
    resetting: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        val genitive = Delegations.genitive(name)
        AppText("Перезапуск $genitive", Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // Each option is disabled while either of the other two is running (state.restarting,
        // asking, resetting), so only one restart can be in flight. The blocker reason is added
        // only while no notice is shown, so the same reason is not shown twice.
        RestartOption(
            Icons.Outlined.PlayCircle, Hue.Green,
            "С того же места",
            "Разговор продолжится. Помогает, если ассистент завис или после обновления ZenmeRex." +
                if (blocker != null && said.value == null) "\nСейчас нельзя: $blocker." else "",
            "Перезапустить",
            ButtonKind.Primary,
            state.restarting,
            enabled = blocker == null && !asking.value && !resetting.value,
            onClick = {
                restartSession(state, scope, said, client, session)
            }
        )
        // Unlike the first option, this one and the next need the device online and a non-null
        // machineId. They ignore blocker.
        RestartOption(
            Icons.Outlined.RestartAlt, Hue.Violet,
            "С чистого листа",
            "Новый разговор, как только $name закончит ответ: память, договорённости и последние сообщения возьмёт с собой. Переписка в чате останется." +
                if (last != null) "\nПоследний раз: ${ContextRefresh.title(last)}" else "",
            "Начать",
            ButtonKind.Secondary,
            asking.value,
            enabled = online && session.machineId != null && !state.restarting && !resetting.value,
            onClick = {
                startFresh(session, scope, asking, said, client)
            }
        )
        // This is the only option that passes a confirm text, because it cuts off the current
        // answer and running tasks.
        RestartOption(
            Icons.Outlined.Bolt, Hue.Red,
            "Сразу",
            "Если $name занят и не освобождается: ответ и фоновые задачи прервутся, новый разговор начнётся сразу — с памятью и последними сообщениями. Что не успело попасть в память, разберёт ближайший сон.",
            "Прервать и начать",
            ButtonKind.Danger,
            resetting.value,
            enabled = online && session.machineId != null && !state.restarting && !asking.value,
            confirm = "Ответ, который $name пишет сейчас, оборвётся, запущенные задачи остановятся. Начать сразу?",
            onClick = {
                interruptAndStart(session, scope, resetting, said, client, name)
            }
        )
        // The waiting-messages card appears only when online, at least one message is waiting, and
        // the session is not working.
        if (online && waiting > 0 && !session.isWorking()) {
            CardSurface(Modifier.fillMaxWidth()) {
                restartCardContent(state, scope, client, session, waiting, said)
            }
        }
        // Reading said.value into a local lets the null check smart-cast it. A MutableState
        // property cannot be smart-cast directly.
        val notice = said.value
        if (notice != null) Notice(notice)
    }
}
