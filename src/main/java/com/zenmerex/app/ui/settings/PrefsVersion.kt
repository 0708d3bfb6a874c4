package com.zenmerex.app.ui.settings

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

// Версия снимка настроек; без провайдера дефолт 0.
val LocalPrefsVersion: ProvidableCompositionLocal<Int> = compositionLocalOf { 0 }
