package com.zenmerex.app.ui.chat

/** The floating menu's arrangements. */
private enum class MenuPage { Table, Column, Row }
