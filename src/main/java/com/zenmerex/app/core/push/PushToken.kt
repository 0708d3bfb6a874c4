package com.zenmerex.app.core.push

/**
 * Builds the APNs push handle `apns:<env>:<bundle>:<hex>` (env sandbox|production),
 * or null when any part is missing or malformed.
 */
object PushToken {
    fun apns(apsEnvironment: String?, bundleId: String?, deviceTokenHex: String): String? {
        val env = when (apsEnvironment) {
            "development" -> "sandbox"
            "production" -> "production"
            else -> return null
        }
        // A colon in the bundle id would break the colon-separated handle.
        if (bundleId.isNullOrBlank() || bundleId.contains(':')) return null
        val hex = deviceTokenHex.lowercase()
        // Lowercased first so uppercase hex passes; an odd length cannot be whole bytes. "AB01"
        // yields "ab01".
        if (hex.isEmpty() || hex.length % 2 != 0 || !hex.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return "apns:$env:$bundleId:$hex"
    }
}
