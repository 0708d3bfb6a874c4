package com.zenmerex.app.ui.onboarding

import com.zenmerex.app.core.model.MachineInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Состояние ZenmeRex на этом компьютере для онбординга.
 */
internal object ComputerSetup {
    enum class Node { Missing, Starting, Online }

    const val THIS = "this-computer"

    fun node(
        installed: Boolean,
        machine: MachineInfo?,
    ): Node =
        when {
            // Checked first: without an install the result is Missing even if a machine reports
            // active.
            !installed -> Node.Missing
            // A null machine, or active false, leaves an installed node in Starting.
            machine?.active == true -> Node.Online
            else -> Node.Starting
        }

    /**
     * Подпись для строк, которые ждут компьютер; `null`, когда узел в сети.
     */
    fun waiting(node: Node): String? =
        when (node) {
            Node.Missing -> "Сначала установите ZenmeRex на компьютер — эти строки оживут сами."
            Node.Starting -> "ZenmeRex на компьютере подключается — эти строки оживут сами."
            Node.Online -> null
        }

    /**
     * Флаг завершения настройки.
     */
    val complete: MutableStateFlow<Boolean> = MutableStateFlow(false)
}
