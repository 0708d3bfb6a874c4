package com.zenmerex.app.core.sync

/** Ошибка RPC-ответа с кодом отказа. */
class RpcException(message: String, val code: String?) : Exception(message)
