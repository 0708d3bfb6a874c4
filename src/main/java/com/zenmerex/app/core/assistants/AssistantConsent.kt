package com.zenmerex.app.core.assistants

import com.zenmerex.app.AppPrefs

/**
 * Согласие владельца на передачу данных ассистенту по отдельным каналам;
 * решение хранится в AppPrefs.
 */
object AssistantConsent {
    /**
     * Канал, на который спрашивается согласие.
     *
     * @property id ключ хранения согласия.
     * @property title заголовок просьбы.
     * @property words пояснение: куда уйдут данные.
     */
    enum class Channel(val id: String, val title: String, val words: String) {
        /**
         * id is the storage key in AppPrefs; renaming it detaches the channel from consent already
         * stored.
         */
        Siri(
            id = "siri",
            title = "Писать ассистенту через Siri?",
            words = "То, что вы скажете Siri для ассистента, уйдёт в его чат — на компьютер, где он " +
                "работает, и в сервис ИИ, на котором он думает (Claude или Codex), как обычное " +
                "сообщение. Речь распознаёт Siri.\n\nРазрешение можно забрать в настройках, " +
                "«Siri и Команды».",
        ),
        Screen(
            id = "screen",
            title = "Показывать ассистенту снимки экрана?",
            words = "Снимок того, что сейчас на экране, уйдёт в чат ассистента — на компьютер, " +
                "где он работает, и в сервис ИИ, на котором он думает (Claude или Codex). " +
                "На снимке будет всё, что видно на экране: сообщения, имена, номера.\n\n" +
                "Снимок делается, только когда вы сами нажмёте кнопку или попросите Siri. " +
                "Разрешение можно забрать в настройках, «Siri и Команды».",
        ),
    }

    /**
     * Lookup is by id, not by enum name; an unknown id yields null.
     */
    fun of(id: String): Channel? = Channel.entries.firstOrNull { it.id == id }

    /**
     * Reads and writes both key on channel.id, so enum order and names do not affect what is
     * stored.
     */
    fun given(prefs: AppPrefs, channel: Channel): Boolean = prefs.assistantConsent(channel.id)

    fun set(prefs: AppPrefs, channel: Channel, on: Boolean) = prefs.setAssistantConsent(channel.id, on)
}
