package com.zenmerex.app.core.voice

import com.zenmerex.app.core.auth.ServerMove
import com.zenmerex.app.core.sync.SttConfig

/**
 * Где слушают запись. Чат и диктовка получают готовый маршрут и шлют аудио туда.
 */
object SttRoutes {

    const val THROUGH_COMPUTER =
        "Голос распознаёт компьютер, на котором работает чат: ZenmeRex на ПК (раздел " +
            "«Этот компьютер»), а не наш сервер. Включается в чате по кнопке микрофона."

    const val NO_MACHINE =
        "Выберите компьютер для чата: диктовка работает через ZenmeRex на нём (раздел " +
            "«Этот компьютер»)."

    /** [server] — уже отобранный сервер (см. [SttRoutes.server]). Готовый компьютер важнее сервера. */
    fun choose(
        server: SttRoute.Server?,
        machine: Pair<String, String>?,
        status: MachineStt.Status?,
        words: SttWords = SttWords.dictation,
    ): SttRoute {
        // A Ready machine wins even when a server route exists.
        if (machine != null && status?.state == MachineStt.State.Ready) {
            return SttRoute.Machine(machine.first, machine.second)
        }
        // Any server beats a machine that is not Ready.
        if (server != null) return server
        // A machine with a null status falls through to the no-machine message below.
        if (machine != null && status != null) {
            val action = when (status.state) {
                MachineStt.State.Off -> SttAction("Включить", machine.first)
                MachineStt.State.Failed -> SttAction("Повторить", machine.first)
                // These actions carry no machine id. Remaining states get no action at all.
                MachineStt.State.Downloading, MachineStt.State.OldNode, MachineStt.State.Offline ->
                    SttAction("Проверить")
                else -> null
            }
            // Only Downloading sets waiting, so the UI shows progress instead of a button.
            return SttRoute.Unavailable(
                words.message(status, machine.second),
                action,
                waiting = status.state == MachineStt.State.Downloading,
            )
        }
        // Reached when there is no machine, or when the machine's status is still null.
        return SttRoute.Unavailable(words.noMachine)
    }

    /** Наш ли это сервер — сравнение по корню адреса. */
    fun isOurs(url: String): Boolean =
        Regex("""^(https?://[^/]+)""").find(url.trim().lowercase())
            ?.groupValues?.get(1)
            ?.let { ServerMove.same(it, "https://voice.example") }
            ?: false

    /** Наш сервер без ключа сам не слушает — тогда маршрута на сервер нет. */
    fun server(config: SttConfig): SttRoute.Server? =
        if (!config.apiKey.isNullOrBlank() || !isOurs(config.baseUrl)) SttRoute.Server(config) else null
}
