package com.zenmerex.app.ui.theme

/**
 * Брендовая палитра: акцент для светлой и тёмной темы, его hover-варианты и цвета
 * поверх акцента для каждой темы.
 */
class BrandPalette(val id: String, val name: String, val light: Long, val dark: Long,
                        val lightHover: Long, val darkHover: Long,
                        val onLight: Long, val onDark: Long)
