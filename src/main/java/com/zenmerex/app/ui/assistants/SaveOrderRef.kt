package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Forwards a new assistant order to [assistantsHomeSaveOrder] together with the captured
 *  scope and [HappierClient]. */
internal class SaveOrderRef(
  private val orderScope: CoroutineScope,
  private val client: HappierClient,
) : (List<String>) -> Unit {
  /**
   * Each call forwards the order unchanged, with the scope and client captured at construction.
   */
  override fun invoke(order: List<String>) = assistantsHomeSaveOrder(orderScope, client, order)
}
