package com.zenmerex.app.ui.chat

/**
 * The run-row × — stops that one subagent run, not the whole turn.
 */
internal class StopSubagent(private val controller: ChatController, private val rid: String) : () -> Unit {
    /**
     * The message and a StopRun for this rid go to controller.act; rid alone picks the run.
     */
    override fun invoke() {
        controller.act(
            "Подагент остановлен",
            StopRun(rid),
        )
    }
}
