package com.zenmerex.app.core.net

/** Factory of the client of the channel on the JVM: it uses `Http.client`. */
fun socketClientFor(serverUrl: String, token: String): SocketClient =
    SocketClient(serverUrl, token, Http.client)
