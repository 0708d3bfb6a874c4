/*
 * Holds one mutable wide flag, false until a caller sets it.
 */
package com.zenmerex.app.ui.assistants

internal class WindowShape {
    var wide = false
}
