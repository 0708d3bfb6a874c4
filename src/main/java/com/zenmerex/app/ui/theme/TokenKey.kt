/*
 * Lists the theme's colour slots, giving each a user-facing Russian title and the name of the
 * section it belongs to, so code can label and group colours straight from the enum.
 */
package com.zenmerex.app.ui.theme

/**
 * Entries of one group are declared next to each other, so walking entries in order gives
 * contiguous sections; groups match by exact string, so a mistyped name would form a separate
 * group.
 */
enum class TokenKey(val title: String, val group: String) {
    Bg("Фон", "Фон и панели"),
    Panel("Панель чатов", "Фон и панели"),
    Rail("Полоса значков слева", "Фон и панели"),
    Card1("Карточки и поле сообщения", "Фон и панели"),
    Card2("Карточка на карточке, меню", "Фон и панели"),
    Card3("Выделение", "Фон и панели"),
    Field("Поля ввода", "Фон и панели"),
    Border("Разделители", "Фон и панели"),
    Bubble("Ваши сообщения", "Сообщения"),
    BubbleText("Текст ваших сообщений", "Сообщения"),
    AgentBubble("Пузыри агента", "Сообщения"),
    AgentBubbleText("Текст в пузырях агента", "Сообщения"),
    Code("Фон кода", "Сообщения"),
    CodeText("Текст кода", "Сообщения"),
    Link("Ссылки", "Сообщения"),
    Text("Текст", "Текст"),
    Text75("Второстепенный текст", "Текст"),
    Text50("Подписи", "Текст"),
    Text30("Неактивное", "Текст"),
    Accent("Акцент", "Акцент"),
    OnAccent("Текст на акценте", "Акцент"),
    AccentSoft("Мягкий акцент (новый чат, выбранное)", "Акцент"),
    Tonal("Кнопки", "Акцент"),
    Success("Успех", "Состояния"),
    Warning("Внимание", "Состояния"),
    Danger("Ошибка", "Состояния"),
    Info("Информация", "Состояния"),
}
