package com.zenmerex.app.ui.chat

// 1 чат, 2 чата, 5 чатов — plural agreement, not "1 chat(s)".
fun chatsWord(n: Int): String =
    when {
        // 11–14 take the many form: 21 → чат, 12 → чатов, 22 → чата.
        n % 10 == 1 && n % 100 != 11 -> "чат"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "чата"
        else -> "чатов"
    }
