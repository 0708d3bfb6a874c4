/*
 * Lists background gradient directions, each with its Russian display title.
 */
package com.zenmerex.app.ui.theme

/** Направление градиента фона. */
enum class GradientDirection(val title: String) {
    Horizontal("По ширине"),
    Vertical("По высоте"),
    Diagonal("По диагонали"),
}
