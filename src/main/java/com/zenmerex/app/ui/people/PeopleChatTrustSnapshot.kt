/*
 * Builds a TrustSnapshot for one chat by passing the rows, directory and chat id to
 * TrustSnapshot.of.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.PeopleKeys

private fun trustSnapshot(
    rows: List<RawMessage>,
    directory: PeopleKeys.Directory,
    chatId: String,
): TrustSnapshot =
    TrustSnapshot.of(rows, directory, chatId)
