package com.zenmerex.app.ui.chat

/** The floating menu's arrangements. */
internal enum class MenuPage { Table, Column, Row }
