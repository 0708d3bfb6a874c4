package com.zenmerex.app.core.contracts

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.ServerMove

@JvmInline
value class ServerRef private constructor(val value: String) {
    companion object {
        fun fromUrl(url: String): ServerRef {
            require(url.isNotBlank())
            // Normalize the URL, then map it back to its original server address.
            val normalized = AuthService.normalizeServerUrl(url)
            // URL spellings that normalize to the same string always yield equal refs.
            return ServerRef(ServerMove.original(normalized))
        }
    }
}
