package com.zenmerex.app.ui.sessions

/** Вкладки поиска: что именно ищем (тексты / чаты / на ПК). */
enum class SearchTab(val title: String, val placeholder: String) {
    /**
     * Declaration order fixes ordinal and entries order; reordering changes both.
     */
    Messages("Сообщения", "Текст в сообщениях"),
    Chats("Чаты", "Название или папка чата"),
    Machine("На компьютере", "Чаты на компьютере")
}
