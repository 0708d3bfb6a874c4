package com.zenmerex.app.ui.people

/** How far [person] has read a conversation ([seq]), and when, if known ([at]). */
class ChatSeen(val seq: Long, val person: String, val at: Long?)
