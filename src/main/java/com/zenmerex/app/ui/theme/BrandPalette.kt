/*
 * Holds a palette id, a name and six Long colours, each field copied from one constructor argument
 * in the order the arguments are given.
 */
package com.zenmerex.app.ui.theme

/**
 * Брендовая палитра: акцент для светлой и тёмной темы, его hover-варианты и цвета
 * поверх акцента для каждой темы.
 */
class BrandPalette(val id: String, val name: String, brandLight: Long, deepLight: Long,
                        brandDark: Long, deepDark: Long,
                        brandDarkBg: Long, deepDarkBg: Long) {
    val light: Long = brandLight
    /**
     * Takes deepLight, the second colour argument, rather than brandDark, which goes to
     * lightHover.
     */
    val dark: Long = deepLight
    val lightHover: Long = brandDark
    val darkHover: Long = deepDark
    val onLight: Long = brandDarkBg
    val onDark: Long = deepDarkBg
}
