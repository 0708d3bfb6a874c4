/*
 * Bundles a table view, the early-start flag, a client, a table id, a coroutine scope and a notice
 * state, and passes them unchanged to startAsked each time it is invoked.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/**
 * Since it implements () -> Unit, an instance fits wherever a plain click callback is expected.
 */
class StartAskedAction(private val view: TableView, private val startEarly: MutableState<Boolean>, private val client: HappierClient, private val id: String, private val scope: CoroutineScope, private val notice: MutableState<String>) : () -> Unit {
    override fun invoke() {
        startAsked(this.view, this.startEarly, this.client, this.id, this.scope, this.notice)
    }
}
