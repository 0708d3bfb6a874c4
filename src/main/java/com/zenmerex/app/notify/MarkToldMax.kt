package com.zenmerex.app.notify

/** [AgentEventWatcher.markTold]'s merge: a told mark only moves forward. */
internal val markToldMax: (Long, Long) -> Long = ::maxOf
