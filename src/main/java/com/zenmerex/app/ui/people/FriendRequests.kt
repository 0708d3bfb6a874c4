package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.FilledTonalButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

/**
 * Заявки в друзья, отправленные пользователем, — отдельное состояние для каждого человека.
 */
internal class FriendRequests(private val scope: CoroutineScope) {

    /** Состояние заявки человеку. */
    sealed interface State {
        /** Отправляется. */
        data object Sending : State

        /** Удалось. */
        data object Sent : State

        /** Не вышло — [text] под кнопкой. */
        data class Failed(val text: String) : State
    }

    private val states = mutableStateMapOf<String, State>()

    /** Состояние заявки [personId] либо null. */
    fun stateOf(personId: String): State? = states[personId]

    /**
     * Отправляет заявку через [ask]. Повторный вызов, пока заявка в пути
     * или уже отправлена, ничего не делает.
     */
    fun send(personId: String, ask: suspend () -> Unit) {
        val now = states[personId]
        // Only null or Failed get through, so a failed request can be retried.
        if (now == State.Sending || now == State.Sent) return
        // Sending is written before launch, so a second tap that comes before the coroutine starts
        // is already ignored.
        states[personId] = State.Sending
        scope.launch {
            states[personId] = try {
                ask()
                State.Sent
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled job is not recorded as Failed and the
                // cancellation still reaches the scope.
                throw e
            } catch (e: Exception) {
                State.Failed(ErrorText.of(e, "Заявка не отправилась"))
            }
        }
    }

    /** Отмечает заявку [personId] как отправленную. */
    fun sent(personId: String) {
        // This overwrites even Sending, and a request still in flight later replaces it with its
        // own outcome.
        states[personId] = State.Sent
    }

    companion object {
        /**
         * Один экземпляр на клиента. WeakHashMap отпускает запись вместе с клиентом.
         */
        private val all = WeakHashMap<HappierClient, FriendRequests>()

        /**
         * Заявки этого клиента. Scope не привязан к ViewModel, чтобы заявка
         * продолжалась при пересоздании экрана.
         */
        fun of(client: HappierClient): FriendRequests =
            synchronized(all) {
                // SupervisorJob keeps one failed child from cancelling the other requests in this
                // scope.
                all.getOrPut(client) { FriendRequests(CoroutineScope(SupervisorJob() + Dispatchers.Default)) }
            }
    }
}

/**
 * Кнопка «Добавить» под карточкой кандидата. Если [asked] или заявка уже
 * отправлена, показывает «Отправлено ✓».
 */
@Composable
internal fun FriendRequestButton(state: FriendRequests.State?, asked: Boolean, modifier: Modifier = Modifier, onSend: () -> Unit) {
    // When asked is true the button shows sent even if the state is Failed or null.
    val sent = asked || state == FriendRequests.State.Sent
    val sending = state == FriendRequests.State.Sending
    FilledTonalButton(
        onSend,
        modifier,
        enabled = !sent && !sending,
    ) {
        if (sending) {
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        }
        AppText(if (sent) "Отправлено ✓" else if (sending) "Отправка…" else "Добавить")
    }
}
