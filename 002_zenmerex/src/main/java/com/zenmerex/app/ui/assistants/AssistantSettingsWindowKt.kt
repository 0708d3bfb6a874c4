@file:JvmName("AssistantSettingsWindowKt")

package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.compositionLocalOf
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.ui.chat.ChatController

/**
 * Each page maps to its searchable items as (title, keywords). List order is the order of the
 * search entries.
 */
private val PAGE_ITEMS: Map<AssistantPage, List<Pair<String, List<String>>>> = mapOf(
    AssistantPage.Model to listOf(
        "Постоянная модель" to listOf("основная", "default", "модель"),
        "Модель поиска" to listOf("поиск", "модель"),
        "Модель автоматизации" to listOf("автоматизация", "модель", "вкладки", "шпаргалка", "суммаризация"),
        "Длина контекста" to listOf("длина контекста", "история", "keep all", "лимит", "сообщений", "контекст диалога"),
        "Стриминг" to listOf("стриминг", "потоковый вывод", "побуквенно"),
    ),
    AssistantPage.Skins to listOf(
        "Аватар и фон" to listOf("аватар", "фон"),
    ),
    AssistantPage.Behavior to listOf(
        "Пылесос (авто-убирание обрезок)" to listOf("пылесос", "авто-убирание", "обрезки", "мусор"),
        "Выбрать/перередактировать" to listOf("выбрать", "изменить", "редактировать", "настройку"),
        "Запретить вызов" to listOf("запретить вызов", "отключить агента"),
        "Использовать превью для кнопок" to listOf("превью", "кнопки", "фильтрация типа", "ссылки в тексте", "кнопки в виде текста"),
        "Вызывать бота в прикреплённые (агенты)" to listOf("бот", "вызывать", "агенты", "прикреплённые чаты", "автоответ"),
        "Вызывать без команды (все сообщения)" to listOf("без команды", "все сообщения", "агенты", "всплывает", "мгновенно"),
        "Двигать общую вотчер-вкладку, не отдельную" to listOf("вотчер", "боковая"),
        "Удалять появившиеся после ответа кнопки" to listOf("удалять", "кнопки", "после ответа"),
        "Отвечать свайпом (история ответов)" to listOf("свайп", "история ответов", "менеджер ответов"),
        "Лимит историй" to listOf("лимит историй", "сторис", "самоуничтожающиеся сообщения"),
    ),
    AssistantPage.Sampling to listOf(
        "Температура" to listOf("температура"),
        "Top P" to listOf("top p"),
        "Max tokens" to listOf("max tokens", "макс токенов"),
    ),
    AssistantPage.Context to listOf(
        "Системный промпт (ядро ИИ)" to listOf("системный промпт", "промпт"),
        "Шаблон собеседника /who" to listOf("шаблон собеседника", "who"),
        "Шаблон замещения @name" to listOf("шаблон замещения", "@"),
        "Шаблон экспорта" to listOf("шаблон экспорта"),
        "Замещения" to listOf("замещения", "переменные"),
        "Подсказки фона" to listOf("подсказки фона", "нифра", "промпт ai"),
        "Пароли" to listOf("пароли"),
    ),
    AssistantPage.Memories to listOf(
        "Интервал поколения" to listOf("интервал поколения", "твик воспоминаний"),
        "Воспоминания" to listOf("воспоминания"),
    ),
    AssistantPage.Music to listOf(
        "Пауза медиа при генерации (фоллбэк)" to listOf("фоллбэк", "медиа", "play/pause"),
    ),
)

/**
 * The default hands out a function that throws only when it is called. Reading the local without a
 * provider still succeeds.
 */
val LocalAssistantChats = compositionLocalOf<(String) -> ChatController> { { throw IllegalStateException("no AssistantChats") } }
/**
 * Without a provider, restart does nothing and reports no error.
 */
val LocalAssistantRestart = compositionLocalOf<() -> Unit> { {} }
val LocalRestartInMenu = compositionLocalOf { false }

/** Search entries for every settings page of the assistant, its page items and the restart action. */
fun assistantSearchEntries(a: Assistants.Assistant): List<SettingsIndex.Entry> {
    val base = listOf("Ассистенты", a.name)
    // Every entry of this assistant targets the same session id.
    val sid = a.session.id
    // Each page yields its own entry, then one entry per item with the path extended by the page
    // title. Pages absent from PAGE_ITEMS get only the page entry. The restart entry comes last
    // and uses "Restart" as its target instead of a page name.
    return AssistantPage.entries.flatMap { p ->
        listOf(SettingsIndex.Entry(p.title, base, SettingsIndex.Target.Assistant(sid, p.name), p.subtitle.split(", ", " "))) +
            (PAGE_ITEMS[p] ?: emptyList()).map { (t, w) -> SettingsIndex.Entry(t, base + p.title, SettingsIndex.Target.Assistant(sid, p.name), w) }
    } + SettingsIndex.Entry("Перезапуск", base, SettingsIndex.Target.Assistant(sid, "Restart"),
        listOf("перезапустить", "завис", "начать заново", "с чистого листа", "обновить контекст"))
}
