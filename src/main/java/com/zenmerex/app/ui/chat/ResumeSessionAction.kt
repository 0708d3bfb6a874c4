/*
 * Suspend action that resumes the session whose id is given as the second argument.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal val resumeSessionAction: suspend (HappierClient, String) -> Unit =
    { c, id -> c.resumeSession(id) }
