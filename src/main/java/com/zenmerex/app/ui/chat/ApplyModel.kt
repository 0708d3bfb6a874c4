package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Выбор / сброс модели. null означает модель по умолчанию — передаём literal "default". */
internal suspend fun applyModel(client: HappierClient, id: String, model: String?) {
    // A null model goes out as the literal "default", never as null.
    client.setModel(id, model ?: "default")
}
