package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/** Plan-first toggle. */
internal fun planFirstAction(on: Boolean): suspend (HappierClient, String) -> Unit =
    { c, id -> c.setPlanFirst(id, on) }
