package com.zenmerex.app.ui.onboarding

import com.zenmerex.app.core.model.MachineInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Общие проверки подключения компьютера.
 */
object ComputerSetup {
    /** Состояние ZenmeRex на компьютере. */
    enum class Node { Missing, Starting, Online }

    /** ИИ-агенты, которые ставятся на компьютер. */
    val AGENTS = setOf("claude", "codex")

    /** id «этого компьютера». */
    const val THIS = "this-computer"
    // Готово ли подключение компьютера.
    val complete = MutableStateFlow(false)

    /**
     * Установлен ли ZenmeRex на компьютере и на связи ли он.
     */
    fun node(installed: Boolean, machine: MachineInfo?): Node =
        when {
            // Checked first, so an uninstalled ZenmeRex is Missing even if the machine reports
            // active.
            !installed -> Node.Missing
            // A null machine or an inactive one falls through to Starting.
            machine?.active == true -> Node.Online
            else -> Node.Starting
        }

    /** Что пишем, пока ждём подключения; на связи — ничего. */
    fun waiting(node: Node): String? = when (node) {
        Node.Missing -> "Сначала установите ZenmeRex на компьютер — эти строки оживут сами."
        Node.Starting -> "ZenmeRex на компьютере подключается — эти строки оживут сами."
        // Online yields null, so callers show no waiting text.
        Node.Online -> null
    }
}
