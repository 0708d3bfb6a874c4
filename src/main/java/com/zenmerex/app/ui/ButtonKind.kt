/*
 * Maps each button role to Material 3 button colors read from the current theme, so it must be
 * called inside a composition.
 */
package com.zenmerex.app.ui

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Цвета кнопок по их роли. */
enum class ButtonKind {
    Primary, Secondary, Danger, Quiet;
    /**
     * Colors are looked up on every call, so they follow theme changes; Primary keeps the library
     * defaults.
     */
    @Composable fun colors(): ButtonColors = when (this) {
        Primary -> ButtonDefaults.buttonColors()
        Danger -> {
            val c = MaterialTheme.colorScheme
            // Positional order is container, content, disabled container, disabled content;
            // disabled states keep the error hue at reduced alpha.
            ButtonDefaults.buttonColors(c.error, c.onError, c.error.copy(alpha = 0.38f), c.onError.copy(alpha = 0.75f))
        }
        // полупрозрачная подложка в цвет onSurface
        Quiet -> ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f),
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f),
            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        )
        // Disabled colors are not set here, so ButtonDefaults supplies them.
        Secondary -> ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    }
}
