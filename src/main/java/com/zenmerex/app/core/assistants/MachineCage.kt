/*
 * Checks and turns on the assistant sandbox on a user's computer over machine RPC, and produces
 * the screen texts for its state. Both status and enable go through call, which first checks
 * whether the machine is active. It then sends the method and passes the JSON reply to parse,
 * which builds a Status. RPC errors become OldNode or Offline. The title, text, failureText and
 * action functions depend only on the Status they receive.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement

/**
 * Песочница («клетка») ассистентов на компьютере пользователя: запрос состояния и включение
 * через RPC на машину (`zenmerex.cage.status` / `zenmerex.cage.enable`), а также тексты для экрана.
 */
object MachineCage {

    /**
     * Method names passed to call by status and enable.
     */
    const val STATUS_RPC = "zenmerex.cage.status"
    const val ENABLE_RPC = "zenmerex.cage.enable"

    const val NOT_SET_UP_REASON = "this computer's sandbox is not set up"

    /**
     * Offline is never read from a reply; only call assigns it. OldNode comes both from call's RPC
     * error branch and from parse when the state string is unknown.
     */
    enum class State { NotSetUp, Running, Ready, Outdated, Failed, NoHelper, Unsupported, OldNode, Offline }

    /**
     * For Failed, error holds a failure key that failureText matches on. For Offline, it holds an
     * exception message. code only appears in the generic failure text.
     */
    data class Status(val state: State, val error: String? = null, val code: Int? = null) {
        /** Состояния, из которых можно запустить включение (или повтор/обновление). */
        val canStart: Boolean get() = state == State.NotSetUp || state == State.Failed || state == State.Outdated
        /**
         * Unlike canStart, this includes Running and leaves out Outdated. A sandbox that is still
         * being configured counts as needing setup, but it offers no start action.
         */
        val needsSetup: Boolean
            get() = state == State.NotSetUp || state == State.Failed || state == State.Running
    }

    /** Неизвестное или отсутствующее `state` считается старым узлом ([State.OldNode]). */
    fun parse(json: JsonElement?): Status = Status(
        state = when (getStr(get(json, "state"))) {
            "not_set_up" -> State.NotSetUp
            "running" -> State.Running
            "ready" -> State.Ready
            "outdated" -> State.Outdated
            "failed" -> State.Failed
            "no_helper" -> State.NoHelper
            "unsupported" -> State.Unsupported
            else -> State.OldNode
        },
        error = getStr(get(json, "error")),
        code = getLong(get(json, "code"))?.toInt(),
    )

    /** RPC на машину; если машина не активна — сразу [State.Offline] без вызова. */
    private suspend fun call(client: HappierClient, machineId: String, method: String): Status {
        // A machine id missing from the map is treated the same as an inactive machine.
        val entry = client.machines.value[machineId]
        val active: Boolean = when (entry) {
            null -> false
            else -> entry.active
        }
        // Returns before any RPC is sent, so an inactive machine gets Offline with no error text.
        if (!active) return Status(State.Offline)
        return try {
            // The reply goes straight to parse, so a reply with no recognised state becomes
            // OldNode rather than an exception.
            parse(client.machineRpc(machineId, method, jsonOf(), 20_000L))
        } catch (e: RpcException) {
            // Узел не знает этого метода → нужно обновить ZenmeRex.
            if (MachineRetry.lacks(e)) Status(State.OldNode) else Status(State.Offline, e.message)
        } catch (e: CancellationException) {
            // Rethrown so that the broad Exception catch below cannot swallow coroutine
            // cancellation. It must stay ahead of that catch, because CancellationException is
            // itself an Exception.
            throw e
        } catch (e: Exception) {
            // Any other failure is shown as Offline, with the exception message kept in error.
            Status(State.Offline, e.message)
        }
    }

    suspend fun status(client: HappierClient, machineId: String): Status = call(client, machineId, STATUS_RPC)

    /**
     * The Status returned is whatever the node reports after the enable call, for example Running
     * while setup is under way.
     */
    suspend fun enable(client: HappierClient, machineId: String): Status = call(client, machineId, ENABLE_RPC)

    /**
     * The when has no else branch, so adding a State value forces this mapping to be updated.
     */
    fun title(status: Status): String = when (status.state) {
        State.Ready -> "Готова"
        State.Running -> "Настраивается…"
        State.NotSetUp -> "Не настроена"
        State.Failed -> "Не настроилась"
        State.Outdated -> "Нужно обновить"
        // NoHelper and OldNode share the same title and text because both are resolved by updating
        // ZenmeRex.
        State.NoHelper, State.OldNode -> "Нужно обновить ZenmeRex"
        State.Offline -> "Компьютер не в сети"
        State.Unsupported -> "Не нужна"
    }

    /** Пояснение к состоянию песочницы; для [State.Failed] — см. [failureText]. */
    fun text(status: Status): String = when (status.state) {
        State.Ready ->
            "Ассистенты на этом компьютере работают в клетке."
        State.NotSetUp ->
            "Чтобы ассистент работал на этом компьютере — в личном чате и в группах, — песочницу нужно один раз включить. Windows спросит на экране этого компьютера, разрешить ли программе hacage.exe (это песочница ZenmeRex) вносить изменения, — нажмите «Да»."
        State.Running ->
            "На экране компьютера Windows спрашивает разрешение для hacage.exe — нажмите «Да». Настройка занимает до нескольких минут."
        State.Outdated ->
            "Песочницу нужно обновить для новой версии ZenmeRex: без этого ассистент на этом компьютере не запускается в личном чате (в группах отвечает как раньше). Windows один раз спросит разрешение на экране компьютера — нажмите «Да»."
        // Failed is the only state whose text depends on Status.error as well as on the state.
        State.Failed -> failureText(status)
        State.NoHelper, State.OldNode ->
            "В установленной версии ZenmeRex на этом компьютере песочницы ещё нет — обновите его кнопкой «Обновить» в настройках ZenmeRex на компьютере."
        State.Offline -> "Включите компьютер и ZenmeRex на нём."
        State.Unsupported ->
            "На этом компьютере песочница работает без отдельной настройки."
    }

    /**
     * Текст [State.Failed] по коду ошибки из `Status.error`; для неизвестных кодов — общий текст
     * с числовым кодом, если он есть.
     */
    private fun failureText(status: Status): String {
        // A null or unrecognised error falls through to the else branch.
        return when (status.error) {
            "timeout" ->
                "Windows так и не получила ответа в окне разрешения. Нажмите «Повторить» и ответьте «Да» на экране компьютера."
            "declined" ->
                "Windows не получила разрешения — в окне на компьютере нужно нажать «Да». Нажмите «Повторить»."
            "no_desktop" ->
                "Никто не вошёл в Windows на этом компьютере, а разрешение спрашивается на его экране. Войдите в Windows и нажмите «Повторить»."
            "busy" ->
                "Сейчас в песочнице идёт ответ ассистента — повторите через минуту."
            else -> {
                // With code = 5 the text reads "Не получилось настроить (код 5)". With a null
                // code, the parenthesised part is left out.
                val codeNote = status.code?.let { " (код $it)" } ?: ""
                "Не получилось настроить$codeNote. Нажмите «Повторить»; если снова не выйдет — сообщите о проблеме в «Настройках» → «О приложении»."
            }
        }
    }

    /** Лейбл действия на кнопке: «Включить» / «Обновить» / «Повторить» / `null` (кнопки нет). */
    fun action(status: Status): String? = when (status.state) {
        // A label is returned for exactly the states where canStart is true. Running and every
        // other state return null, so no button is shown.
        State.NotSetUp -> "Включить"
        State.Outdated -> "Обновить"
        State.Failed -> "Повторить"
        else -> null
    }

    /**
     * Fixed texts for the group context. They do not depend on any Status.
     */
    const val GROUP_HINT =
        "Включите песочницу на этом компьютере — без неё ассистент не отвечает группам в «Песочнице (проба)». Windows один раз спросит разрешение на экране компьютера."

    const val GROUP_ACTION = "Включить песочницу на этом компьютере"
}
