package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Take control над сессией. */
suspend fun takeControl(c: HappierClient, id: String) { c.takeControl(id) }
