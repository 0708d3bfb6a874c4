package com.zenmerex.app.core.sync

/** The four ways a message can be handed to the desktop agent, each a requested action paired
 *  with an intent:
 *
 *   Send      send_now,        default
 *   Steer     steer_if_active, explicit_immediate
 *   Interrupt send_now,        interrupt
 *   Queue     enqueue,         explicit_pending
 */
enum class Delivery(
    val requestedAction: String,
    val intent: String
) {
    Send("send_now", "default"),
    Steer("steer_if_active", "explicit_immediate"),
    /**
     * Interrupt shares the send_now action with Send, so only the intent tells the two apart.
     */
    Interrupt("send_now", "interrupt"),
    Queue("enqueue", "explicit_pending")
}
