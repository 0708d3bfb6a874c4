package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Stop + архив через авто-архив клиента. */
suspend fun stopArchive(c: HappierClient, id: String) { c.autoArchive.stopAndArchive(id) }
