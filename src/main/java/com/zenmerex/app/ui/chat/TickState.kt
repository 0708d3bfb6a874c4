package com.zenmerex.app.ui.chat

// Delivery state of an outgoing message.
enum class TickState { Sending, Sent, Read, Failed }
