package com.zenmerex.app.ui.onboarding

import androidx.compose.runtime.Composable

/**
 * Подключение компьютера для онбординга. [share] делится строкой, [scanner]
 * показывает сканер, а onDone вызывается, когда подключение завершено.
 *
 * [phoneNode] — узлом служит сам телефон. По умолчанию — false.
 */
class OnboardingConnect(
    val share: (String) -> Unit,
    val scanner: @Composable (onDone: () -> Unit) -> Unit,
    val phoneNode: Boolean = false,
)
