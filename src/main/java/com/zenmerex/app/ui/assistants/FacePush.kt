package com.zenmerex.app.ui.assistants

/**
 * A face update being sent: whether it is still in progress, its [state] (null
 * while there is none yet), and the action that sends it.
 */
class FacePush(val busy: Boolean, val state: String?, val push: () -> Unit)
