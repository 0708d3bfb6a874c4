package com.zenmerex.app.ui.media

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient

/** Registers a music source factory that gives a [ChatMusicSource] for chats of [client]'s account. */
fun installChatMusicSources(client: HappierClient) {
  // Read once here, so every chat is matched against the credentials current at install.
  val account = AccountRef.fromCredentials(client.creds)
  NowPlaying.installMusicSources { chat ->
    if (chat.account == account) ChatMusicSource(client, chat) else null
  }
}
