/*
 * A do-nothing show callback that ShowHandlerDisposer installs; any token, including null, is
 * ignored.
 */
package com.zenmerex.desktop

internal object NoOpShowHandler : (String?) -> Unit {
    override fun invoke(token: String?) {}
}
