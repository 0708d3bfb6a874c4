package com.zenmerex.app.core.phone

// Undo marker attached to a PhoneLocal status.
enum class PhoneUndo { Cancel, OpenAlarms, OpenTimers }
