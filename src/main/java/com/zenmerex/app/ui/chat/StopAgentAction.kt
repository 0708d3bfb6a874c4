/*
 * Callback that stops the run identified by rid through controller.act, passing a fixed status
 * message.
 */
package com.zenmerex.app.ui.chat

class StopAgentAction(private val controller: ChatController, private val rid: String) : () -> Unit {
                override fun invoke(): Unit = controller.act("Подагент остановлен") { c, id -> c.stopRun(id, rid) }
    }
