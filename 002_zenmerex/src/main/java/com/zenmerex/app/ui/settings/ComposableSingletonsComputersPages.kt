/*
 * Shared composable content for the computers settings pages, kept as top-level values so each
 * block is one reused instance: column text blocks for empty and removed states, row labels for
 * delete and cancel, and one blank slot.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextBlock

internal val `lambda-1534382084`: @Composable ColumnScope.() -> Unit = { TextBlock("Компьютеров пока нет. Поставьте ZenmeRex на компьютер и войдите в тот же аккаунт.") }

internal val `lambda-1803340410`: @Composable ColumnScope.() -> Unit = { TextBlock("Компьютер больше не в аккаунте") }

/**
 * Emits nothing, so it fits a composable slot that must be filled but should stay blank.
 */
internal val `lambda-1923924214`: @Composable () -> Unit = {  }

internal val `lambda-826496883`: @Composable RowScope.() -> Unit = { AppText("Удалить компьютер") }

internal val `lambda-1164784433`: @Composable RowScope.() -> Unit = { AppText("Отмена") }

internal val `lambda-987888891`: @Composable ColumnScope.() -> Unit = { TextBlock("Показаний пока нет") }
