package com.zenmerex.app.core.net

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * JVM actual — tells whether [error] is a connection failure:
 *
 * - [UnknownHostException]/[ConnectException]/[NoRouteToHostException] — server
 *   not available.
 * - [SocketTimeoutException] — connect OR read timeout.
 * - [SSLException] — TLS failure.
 * - [SocketException]/[InterruptedIOException] — other socket and I/O breaks.
 */
public fun isConnectionFailure(error: Throwable): Boolean =
    error is UnknownHostException ||
        error is ConnectException ||
        error is NoRouteToHostException ||
        error is SocketTimeoutException ||
        error is SSLException ||
        error is SocketException ||
        error is InterruptedIOException
