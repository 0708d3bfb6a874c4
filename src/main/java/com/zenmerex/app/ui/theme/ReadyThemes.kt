/*
 * Puts the built-in standard theme ahead of the TelegramThemes presets and resolves ids and
 * titles.
 */
package com.zenmerex.app.ui.theme

/** Готовые темы оформления: стандартная и preset’ы `TelegramThemes`. */
object ReadyThemes {
    const val STANDARD = "standard"

    /** «Стандартная» — родная тема приложения. */
    val standard = TelegramThemes.Preset(STANDARD, "", "Стандартная", ThemeChoice())

    val all: List<TelegramThemes.Preset>
        get() = listOf(standard) + TelegramThemes.presets

    /**
     * Null and "standard" both select standard; any other id is passed to TelegramThemes.preset.
     */
    fun find(id: String?): TelegramThemes.Preset? =
        if (id == null || id == STANDARD) standard else TelegramThemes.preset(id)

    /**
     * Standard has an empty emoji, so its title is just the name.
     */
    fun title(p: TelegramThemes.Preset): String =
        if (p.emoji.isEmpty()) p.name else "${p.emoji} ${p.name}"
}
