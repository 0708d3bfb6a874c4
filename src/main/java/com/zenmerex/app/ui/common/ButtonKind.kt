package com.zenmerex.app.ui.common

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Семантика кнопки в приложении — своя, общая для всех платформ.
 */
internal enum class ButtonKind {
    /** Главное действие экрана. По умолчанию Material 3 уже именно такой. */
    Primary,

    /** Второстепенное, не опасное действие. */
    Secondary,

    /** Опасное и необратимое действие. Всегда `container = error`. */
    Danger,

    /** Тихая кнопка: лёгкая полупрозрачная заливка цветом текста. */
    Quiet,
    ;

    /**
     * Цвета кнопки в активной теме.
     */
    @Composable
    fun colors(): ButtonColors =
        when (this) {
            // Uses the Material 3 defaults untouched, so Primary follows the theme's primary
            // colors.
            Primary -> ButtonDefaults.buttonColors()
            Secondary ->
                ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                )

            Quiet -> {
                val ink = MaterialTheme.colorScheme.onSurface
                // All four colors derive from onSurface, so the button tints with the text in any
                // theme: 10% fill, 5% when disabled, text at 38% when disabled.
                ButtonDefaults.buttonColors(
                    containerColor = ink.copy(alpha = 0.10f),
                    contentColor = ink,
                    disabledContainerColor = ink.copy(alpha = 0.05f),
                    disabledContentColor = ink.copy(alpha = 0.38f),
                )
            }

            Danger -> {
                val c = MaterialTheme.colorScheme
                // The disabled state keeps the error hue at 38% rather than the default disabled
                // colors, so a disabled Danger button still reads as dangerous.
                ButtonDefaults.buttonColors(
                    containerColor = c.error,
                    contentColor = c.onError,
                    disabledContainerColor = c.error.copy(alpha = 0.38f),
                    disabledContentColor = c.onError.copy(alpha = 0.75f),
                )
            }
        }
}
