package com.zenmerex.app.ui.people

/** People 的子页。 */
enum class PeoplePage { Chats, NewMessage, NewGroup, Profile, Account, Settings, Blocked }
