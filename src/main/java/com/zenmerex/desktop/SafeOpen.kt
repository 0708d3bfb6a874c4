/*
 * Defines a closed set of three results, Opened, Shown and Failed, so a `when` over them can be
 * exhaustive.
 */
package com.zenmerex.desktop

internal enum class SafeOpen {
    Opened,

    Shown,

    Failed,
}
