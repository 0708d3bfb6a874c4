package com.zenmerex.app.ui.people

/** `() -> Long` wall-clock, adapter-ը [System.currentTimeMillis]-ի։ */
private object PeopleOutboxNowMs : () -> Long {
    /**
     * Wall-clock time, so it can jump backward if the system clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
