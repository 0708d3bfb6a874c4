package com.zenmerex.app.core.crypto

/**
 * Key derivation:
 *
 *  account secret
 *    -> contentDataKey = deriveKey(secret, "Happy EnCoder", ["content"])
 *    -> box SECRET KEY = seed(contentDataKey)
 *
 * The box public key is derived from that secret key. The ContentCipher.Aes key
 * is the data-key envelope opened with this secret key.
 */
class AccountKeys(val machineKey: ByteArray) {
    val contentPublicKey: ByteArray = Crypto.boxPublicKey(machineKey)

    /** Open a data-key envelope (B64) with this account's secret key. */
    fun openDataKey(b64: String?): ByteArray? {
        if (b64.isNullOrBlank()) return null
        // Undecodable Base64 yields null, the same as a missing envelope.
        val bytes = runCatching { B64.dec(b64) }.getOrNull() ?: return null
        return Crypto.openDataKeyEnvelope(bytes, machineKey)
    }

    /** Seal a data key into an envelope (B64) for this account's public key. */
    fun sealDataKey(dataKey: ByteArray): String =
        B64.enc(Crypto.sealDataKeyEnvelope(dataKey, contentPublicKey))

    /** Cipher for an encrypted data key, or null if the key can't be opened. */
    fun cipherFor(dataKeyB64: String?): ContentCipher? =
        openDataKey(dataKeyB64)?.let(ContentCipher::Aes)

    companion object {
        // Must match the derivation in the class doc. Any other label or path gives a different
        // key, and existing envelopes won't open.
        fun machineKeyFromSecret(secret: ByteArray): ByteArray =
            Crypto.boxSecretKeyFromSeed(Crypto.deriveKey(secret, "Happy EnCoder", listOf("content")))
    }
}
