package com.zenmerex.app.ui.term

import androidx.compose.runtime.MutableIntState
import com.zenmerex.app.core.term.MachineTerminal

/** Перезапускает терминал и увеличивает номер раунда. */
private suspend fun restartAndBumpRound(term: MachineTerminal, round: MutableIntState) {
    // The round advances only after restart returns, so a restart that throws leaves it unchanged.
    term.restart(); round.intValue = round.intValue + 1
}
