package com.zenmerex.app.ui.games.tables

/** What an assistant is doing at the table. */
enum class SeatState { Thinking, Long, NoMove, Away }
