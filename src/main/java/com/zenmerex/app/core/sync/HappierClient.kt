package com.zenmerex.app.core.sync

import com.zenmerex.app.core.net.HttpException

/** Name of the field that carries the local proof. */
const val LOCAL_PROOF_FIELD = "zenmerexLocalProof"

/**
 * True only for HTTP status 404, Not Found.
 */
internal fun HttpException.isNotFound(): Boolean = code == 404
