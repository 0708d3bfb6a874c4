/*
 * A key function that returns null for every item it receives.
 */
package com.zenmerex.app.ui.sessions

object NoItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
