package com.zenmerex.app.ui.theme

/** Сохранённая пользовательская тема: палитра ThemeChoice + имя + идентификатор. */
data class CustomTheme(val id: String, val name: String, val choice: ThemeChoice)
