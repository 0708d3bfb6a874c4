package com.zenmerex.app.ui.theme

import androidx.compose.runtime.Immutable

/** Персональные настройки отображения. */
@Immutable
data class DisplayPrefs(
    val expandTools: Boolean = false,    // развёрнутый вид инструментов
    val diffLineNumbers: Boolean = true, // номера строк в диффе
    val wrapDiffs: Boolean = false,      // перенос строк в диффе
    val compactTools: Boolean = true,    // компактный вид инструментов
    val agentBubbles: Boolean = false,   // пузыри у ответов агента
    val quickReaction: String = "❤️",    // быстрая реакция на сообщение
    val haptics: Boolean = true,         // тактильный отклик
)
