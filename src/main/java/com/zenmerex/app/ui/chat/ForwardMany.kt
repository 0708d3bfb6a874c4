package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.outbox.SendErrors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// 1 чат, 2 чата, 5 чатов — plural agreement, not "1 chat(s)".
fun chatsWord(n: Int): String =
    when {
        // 11–14 take the many form: 21 → чат, 12 → чатов, 22 → чата.
        n % 10 == 1 && n % 100 != 11 -> "чат"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "чата"
        else -> "чатов"
    }

/**
 * Переслать одни и те же сообщения в НЕСКОЛЬКО чатов сразу:
 * каждое пересылается независимо, одновременно, с состоянием по каждому чату
 * и разбором «не пошло».
 */
class ForwardMany(
    private val scope: CoroutineScope,
    /** Готовит [ForwardRef] из выделенного (или null — нечего везти). */
    private val prepare: () -> ForwardRef?,
    /** Посылает ОДНУ пересылку в ОДИН чат. */
    private val send: suspend (chatId: String, ref: ForwardRef, comment: String, options: ForwardOptions) -> ForwardOutcome,
    /** Вызывается, когда все чаты ответили. */
    private val onFinished: (Result) -> Unit,
) {
    /** Состояние пересылки в один чат. */
    sealed interface State {
        data object Sending : State

        class Done(val outcome: ForwardOutcome) : State
    }

    private val _states = MutableStateFlow<Map<String, State>>(emptyMap())
    val states: StateFlow<Map<String, State>> = _states

    val running: Boolean get() = _states.value.values.any { it is State.Sending }

    /** Старт рассылки; [targets] — id чата → его название для итогового текста. */
    fun start(targets: Map<String, String>, comment: String, options: ForwardOptions): Job? {
        // A second start while any chat is still Sending returns null. A null from prepare also
        // returns null, and states stay untouched.
        if (targets.isEmpty() || running) return null
        val ref = prepare() ?: return null
        val ids = targets.keys.toList()
        // States are marked Sending before launch, so running is already true when start returns.
        // The new entries merge into the previous map, so earlier chats keep their Done state.
        _states.update { it + ids.associateWith { State.Sending } }
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Все чаты — параллельно.
            val outcomes = ids.map { chatId ->
                async(start = CoroutineStart.UNDISPATCHED) {
                    val outcome = one(chatId, ref, comment, options)
                    // Each chat's state changes as soon as that chat answers, not after all of
                    // them.
                    _states.update { it + (chatId to State.Done(outcome)) }
                    chatId to outcome
                }
            }.awaitAll()
            onFinished(Result(outcomes, targets))
        }.also { job ->
            // A cancelled run leaves no chat stuck in Sending.
            job.invokeOnCompletion { _states.update { s -> s - ids.filter { s[it] is State.Sending }.toSet() } }
        }
    }

    private suspend fun one(target: String, ref: ForwardRef, comment: String, options: ForwardOptions): ForwardOutcome =
        try {
            send(target, ref, comment, options)
        } catch (e: CancellationException) {
            // Отмена самой рассылки пробрасывается дальше, остальное считается неудачей.
            currentCoroutineContext().ensureActive()
            ForwardOutcome(false, "Не переслано", again = false)
        } catch (e: Exception) {
            ForwardOutcome(false, "Не переслано: " + SendErrors.describe(e))
        }

    /** Подытог рассылки, который VM получает на коллбэке [onFinished]. */
    class Result(val outcomes: List<Pair<String, ForwardOutcome>>, private val titles: Map<String, String>) {
        /** id чатов, где не вышло. */
        val failed: List<String> get() = outcomes.filter { !it.second.ok }.map { it.first }

        /** id чатов с временной неудачей — их можно отправить повторно. */
        val again: List<String> get() = outcomes.filter { !it.second.ok && it.second.again }.map { it.first }

        /** Итог короткой строкой. */
        fun summary(): ForwardOutcome {
            // With a single chat, its own text is returned as-is, with no count or title list.
            outcomes.singleOrNull()?.let { return it.second } // один чат — свой ответ
            val failedIds = failed
            val partial = outcomes.filter { it.second.ok && it.second.partial }.map { it.first }
            val partialTail = if (partial.isEmpty()) ""
            else ". Без части файлов: " + partial.joinToString { "«${titles[it] ?: "чат"}»" }
            return if (failedIds.isEmpty()) {
                ForwardOutcome(true, "Переслано в ${outcomes.size} ${chatsWord(outcomes.size)}$partialTail", partial = partial.isNotEmpty())
            } else {
                val went = outcomes.size - failedIds.size
                ForwardOutcome(
                    ok = false,
                    (if (went == 0) "Не переслано" else "Переслано в $went из ${outcomes.size}") +
                        ". Не ушло: " + failedIds.joinToString { "«${titles[it] ?: "чат"}»" } + partialTail,
                    again = again.isNotEmpty(),
                )
            }
        }
    }
}
