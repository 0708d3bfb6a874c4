package com.zenmerex.app.ui.shell

/** Возврат: куда (to), откуда (from) и признак outside. */
internal data class Return(val to: Spot, val from: Spot, val outside: Boolean)
