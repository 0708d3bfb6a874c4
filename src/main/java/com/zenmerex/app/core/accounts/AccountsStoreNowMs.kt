package com.zenmerex.app.core.accounts

import com.zenmerex.app.platform.nowMs

/** Clock used by [AccountsStore]: wall time in milliseconds. */
internal val accountsStoreNowMs: () -> Long = ::nowMs
