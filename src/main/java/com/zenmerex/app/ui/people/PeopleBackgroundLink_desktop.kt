package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import com.zenmerex.app.AppPrefs

/**
 * Заглушка: на десктопе карточка фоновой связи ничего не рисует.
 */
@Composable
internal fun BackgroundLinkCard(prefs: AppPrefs, personalChats: Int) {
}
