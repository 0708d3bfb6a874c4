package com.zenmerex.app.ui.settings

// Разрешение на показ поверх других приложений и способ его запросить.
class PresenceOverApps(
    val allowed: Boolean,
    val ask: () -> Unit,
)
