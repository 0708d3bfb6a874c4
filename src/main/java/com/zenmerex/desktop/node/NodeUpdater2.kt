/*
 * Wraps UpdateChannel.fetch in a suspending lambda, so fetching happens only when invoked.
 */
package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.UpdateChannel

internal val fetchManifest = suspend { UpdateChannel.fetch() }
