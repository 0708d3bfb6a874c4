package com.zenmerex.app.core.net

/**
 * The connection state of the socket.
 */
public enum class ConnState {
    Disconnected,
    Connecting,
    Connected,
    /**
     * Like Connected, AuthFailed ends AckCall's wait for the connection.
     */
    AuthFailed,
}
