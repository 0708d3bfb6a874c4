/*
 * Turns a JSON value into Base64 text and back with one of two ciphers. SecretBox puts a random
 * 24-byte nonce before the sealed bytes, and Aes puts a 0 version byte before the AES-GCM output.
 * Bad Base64, short or wrongly versioned blobs and failed opens yield null.
 */
package com.zenmerex.app.core.crypto

import kotlinx.serialization.json.JsonElement

sealed interface ContentCipher {
    fun encrypt(value: JsonElement): String
    /** Returns null when the blob can't be decoded, decrypted or parsed. */
    fun decrypt(b64: String): JsonElement?

    class SecretBox(private val key: ByteArray) : ContentCipher {
        override fun encrypt(value: JsonElement): String {
            // Each call draws a fresh nonce and stores it at the front of the output so decrypt
            // can recover it.
            val nonce = Crypto.randomBytes(24)
            val ct = Crypto.secretboxSeal(HJson.encodeToString(JsonElement.serializer(), value).encodeToByteArray(), nonce, key)
            return B64.enc(nonce + ct)
        }
        override fun decrypt(b64: String): JsonElement? {
            val blob = runCatching { B64.dec(b64) }.getOrNull() ?: return null
            // 24-byte nonce followed by at least the 16-byte MAC
            if (blob.size < 40) return null
            // Reverses encrypt's nonce + ct layout, with bytes 0–23 as the nonce and the rest as
            // the ciphertext.
            val plain = Crypto.secretboxOpen(blob.copyOfRange(24, blob.size), blob.copyOfRange(0, 24), key) ?: return null
            return parseSerializedJson(plain.decodeToString())
        }
    }

    class Aes(val key: ByteArray) : ContentCipher {
        override fun encrypt(value: JsonElement): String {
            val chunked = Crypto.aesGcmEncrypt(key, HJson.encodeToString(JsonElement.serializer(), value).encodeToByteArray())
            // leading version byte 0
            return B64.enc(byteArrayOf(0) + chunked)
        }
        override fun decrypt(b64: String): JsonElement? {
            val blob = runCatching { B64.dec(b64) }.getOrNull() ?: return null
            // Only the 0 version byte that encrypt writes is accepted.
            if (blob.isEmpty() || blob[0] != 0.toByte()) return null
            val plain = Crypto.aesGcmDecrypt(key, blob.copyOfRange(1, blob.size)) ?: return null
            // Unlike SecretBox, trims surrounding whitespace before parsing.
            return parseSerializedJson(plain.decodeToString().trim())
        }
    }
}
